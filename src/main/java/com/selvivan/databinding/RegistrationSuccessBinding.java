/*
 * Binds the registration_success layout: a LinearLayout root containing a close button, a nested
 * LinearLayout okContainer and a username TextView. inflate creates the tree and passes it to
 * bind. bind resolves the three views by id in order and throws on the first one missing.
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

import com.selvivan.R;

public final class RegistrationSuccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button close;

  /**
   * Typed as LinearLayout, so the view with id ok_container must be a LinearLayout or a subclass;
   * otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout okContainer;

  @NonNull
  public final TextView username;

  private RegistrationSuccessBinding(@NonNull LinearLayout rootView, @NonNull Button close,
      @NonNull LinearLayout okContainer, @NonNull TextView username) {
    this.rootView = rootView;
    this.close = close;
    this.okContainer = okContainer;
    this.username = username;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegistrationSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegistrationSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is this layout's top view; when requested, attaching
    // is done by addView below.
    View root = inflater.inflate(R.layout.registration_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegistrationSuccessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the last id tried, so after a break it names the missing view. With close found but
    // ok_container absent, the exception names ok_container and username is not checked.
    missingId: {
      id = R.id.close;
      Button close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.ok_container;
      LinearLayout okContainer = rootView.findViewById(id);
      if (okContainer == null) {
        break missingId;
      }

      id = R.id.username;
      TextView username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new RegistrationSuccessBinding((LinearLayout) rootView, close, okContainer, username);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
