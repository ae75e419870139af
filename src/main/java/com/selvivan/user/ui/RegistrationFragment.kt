/*
 * Shows a registration dialog that asks for an email address and prefills it with any address
 * whose registration is still pending. It sends the registration request while a spinner dialog is
 * shown. On success it records the address as pending and finishes the activity after the user
 * acknowledges the alert. On error it shows the error text.
 */
package com.selvivan.user.ui

import android.os.Bundle
import android.view.View
import com.selvivan.R
import com.selvivan.common.ui.BaseDialogFragment
import com.selvivan.databinding.RegistrationDialogBinding

class RegistrationFragment : BaseDialogFragment<RegistrationDialogBinding>(RegistrationDialogBinding::inflate) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireDialog().setTitle(msg(R.string.login_register))

        loginData.registrationPendingEmail?.let {
            binding.email.setText(it)
        }

        binding.ok.setOnClickListener {
            val email = binding.email.text.toString()
            // Only a blank address is rejected here; the address is not trimmed and is sent
            // exactly as typed.
            if (email.isBlank()) {
                alert(msg(R.string.login_email_required))
            } else {
                performRegistration(email)
            }
        }

        binding.cancel.setOnClickListener { dismiss() }
    }

    private fun performRegistration(email: String) {
        performApiCallShowingSpinnerDialog(msg(R.string.login_registration_is_performed), {
           apiAccess.register(email)
        }, {
            preferences.setRegistrationPending(email)
            alert(msg(R.string.login_registration_email_sent)) {
                activity().finish()
            }
        }, {
            // On error the dialog stays open, so the user can correct the address and try again.
            alert(it.errorAsString)
        })
    }
}
