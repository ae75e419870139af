/*
 * Gives typed, non-null references to the nine named views of the login_activity layout, whose
 * root must be a LinearLayout. The inflate overloads create the tree and pass its root to bind.
 * bind looks up each view by id in a fixed order and either builds the instance from all nine or
 * throws when one is missing.
 */
package com.selvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.facebook.login.widget.LoginButton;
import com.selvivan.R;

public final class LoginActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final LoginButton facebookLoginButton;

  @NonNull
  public final TextView loggedIn;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button nologinButton;

  @NonNull
  public final TextView notLoggedIn;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final TextView registrationPending;

  @NonNull
  public final TextView username;

  private LoginActivityBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull LoginButton facebookLoginButton, @NonNull TextView loggedIn,
      @NonNull Button loginButton, @NonNull Button nologinButton, @NonNull TextView notLoggedIn,
      @NonNull Button registerButton, @NonNull TextView registrationPending,
      @NonNull TextView username) {
    this.rootView = rootView;
    this.description = description;
    this.facebookLoginButton = facebookLoginButton;
    this.loggedIn = loggedIn;
    this.loginButton = loginButton;
    this.nologinButton = nologinButton;
    this.notLoggedIn = notLoggedIn;
    this.registerButton = registerButton;
    this.registrationPending = registrationPending;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always false so that inflate returns the layout's own root, not parent; attaching, if asked
    // for, happens on the next lines.
    View root = inflater.inflate(R.layout.login_activity, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup overwrites id before testing the result, so a break leaves id holding the first
    // view not found and skips the later lookups. For example, if description,
    // facebook_login_button and logged_in are found but login_button is not, id ends as
    // R.id.login_button and the exception names it.
    missingId: {
      id = R.id.description;
      // findViewById searches rootView itself and all its descendants, so the views may be nested
      // at any depth.
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.facebook_login_button;
      LoginButton facebookLoginButton = rootView.findViewById(id);
      if (facebookLoginButton == null) {
        break missingId;
      }

      id = R.id.logged_in;
      TextView loggedIn = rootView.findViewById(id);
      if (loggedIn == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = rootView.findViewById(id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.nologin_button;
      Button nologinButton = rootView.findViewById(id);
      if (nologinButton == null) {
        break missingId;
      }

      id = R.id.not_logged_in;
      TextView notLoggedIn = rootView.findViewById(id);
      if (notLoggedIn == null) {
        break missingId;
      }

      id = R.id.register_button;
      Button registerButton = rootView.findViewById(id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.registration_pending;
      TextView registrationPending = rootView.findViewById(id);
      if (registrationPending == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      // The cast requires rootView itself to be a LinearLayout; any other root type throws
      // ClassCastException here even when all nine views were found.
      return new LoginActivityBinding((LinearLayout) rootView, description, facebookLoginButton,
          loggedIn, loginButton, nologinButton, notLoggedIn, registerButton, registrationPending,
          username);
    }
    // The message shows the resource name, such as com.selvivan:id/username, rather than the raw
    // integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
