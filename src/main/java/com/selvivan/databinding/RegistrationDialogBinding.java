/*
 * Binds the registration_dialog layout: a RelativeLayout root holding an email EditText with its
 * label, and cancel and ok buttons. inflate hands the new root to bind. bind finds the four views
 * by id and throws a NullPointerException naming the first one that is absent.
 */
package com.selvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvivan.R;

public final class RegistrationDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView emailLabel;

  @NonNull
  public final Button ok;

  private RegistrationDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button cancel,
      @NonNull EditText email, @NonNull TextView emailLabel, @NonNull Button ok) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.email = email;
    this.emailLabel = emailLabel;
    this.ok = ok;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegistrationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegistrationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root as the layout's own top view, so bind searches
    // the right tree. The parent, if any, still shapes its layout parameters.
    View root = inflater.inflate(R.layout.registration_dialog, parent, false);
    if (attachToParent) {
      // Callers passing true must also pass a parent; with null, this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegistrationDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any check skips the return and leaves id at the view that was missing. For
    // example, with cancel and email present but no email_label, the message names email_label and
    // ok is never looked up.
    missingId: {
      id = R.id.cancel;
      Button cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.email;
      EditText email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_label;
      TextView emailLabel = rootView.findViewById(id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = rootView.findViewById(id);
      if (ok == null) {
        break missingId;
      }

      // The cast needs rootView itself to be a RelativeLayout.
      return new RegistrationDialogBinding((RelativeLayout) rootView, cancel, email, emailLabel,
          ok);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
