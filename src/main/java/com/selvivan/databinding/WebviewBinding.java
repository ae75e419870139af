/*
 * Binds a layout whose LinearLayout root holds one required WebView found by id. inflate creates
 * the layout detached, optionally adds it to a parent and passes the root to bind, which returns
 * the binding or throws NullPointerException naming the id when the WebView is absent.
 */
package com.selvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvivan.R;

public final class WebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView appInfoWebview;

  private WebviewBinding(@NonNull LinearLayout rootView, @NonNull WebView appInfoWebview) {
    this.rootView = rootView;
    this.appInfoWebview = appInfoWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent with false gives the root parent-derived layout params without attaching it;
    // attachToParent true then needs a non-null parent.
    View root = inflater.inflate(R.layout.webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.app_info_webview;
      WebView appInfoWebview = ViewBindings.findChildViewById(rootView, id);
      if (appInfoWebview == null) {
        break missingId;
      }

      // The LinearLayout cast follows the lookup, so a root of another type passes the id check
      // and then throws ClassCastException.
      return new WebviewBinding((LinearLayout) rootView, appInfoWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
