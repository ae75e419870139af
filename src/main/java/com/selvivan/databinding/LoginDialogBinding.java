/*
 * Gives typed references to the six views of the login_dialog layout under a RelativeLayout root:
 * two buttons, plus a username and a password field that each have a label TextView. Inflating
 * goes through bind, which finds each view by id. It throws with the resource name of the first
 * view that is missing, or else returns the filled binding.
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

public final class LoginDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button loginDialogCancel;

  @NonNull
  public final Button loginDialogOk;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView passwordLabel;

  @NonNull
  public final EditText username;

  @NonNull
  public final TextView usernameLabel;

  /**
   * Private, so bind is the only way to get an instance, and every field is set to a view already
   * checked as non-null.
   */
  private LoginDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button loginDialogCancel,
      @NonNull Button loginDialogOk, @NonNull EditText password, @NonNull TextView passwordLabel,
      @NonNull EditText username, @NonNull TextView usernameLabel) {
    this.rootView = rootView;
    this.loginDialogCancel = loginDialogCancel;
    this.loginDialogOk = loginDialogOk;
    this.password = password;
    this.passwordLabel = passwordLabel;
    this.username = username;
    this.usernameLabel = usernameLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root is returned even when a parent is given, because attaching is turned off
    // here, so bind receives the layout root.
    View root = inflater.inflate(R.layout.login_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in constructor order. A null result jumps past the constructor call to the throw
    // below, with id still set to the view that failed.
    missingId: {
      id = R.id.login_dialog_cancel;
      Button loginDialogCancel = rootView.findViewById(id);
      if (loginDialogCancel == null) {
        break missingId;
      }

      id = R.id.login_dialog_ok;
      Button loginDialogOk = rootView.findViewById(id);
      if (loginDialogOk == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_label;
      TextView passwordLabel = rootView.findViewById(id);
      if (passwordLabel == null) {
        break missingId;
      }

      // findViewById only searches rootView's subtree, so a view with id username in another
      // layout does not affect this lookup.
      id = R.id.username;
      EditText username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      id = R.id.username_label;
      TextView usernameLabel = rootView.findViewById(id);
      if (usernameLabel == null) {
        break missingId;
      }

      // rootView must itself be a RelativeLayout, or this cast throws ClassCastException.
      return new LoginDialogBinding((RelativeLayout) rootView, loginDialogCancel, loginDialogOk,
          password, passwordLabel, username, usernameLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
