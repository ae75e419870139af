/*
 * Holds typed references into the app_info layout, which has a LinearLayout root and one WebView.
 * Either inflate overload builds the tree and passes its root to bind. bind finds the WebView by
 * id and throws a NullPointerException naming the id if it is absent.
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

import com.selvivan.R;

public final class AppInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView appInfoWebview;

  private AppInfoBinding(@NonNull LinearLayout rootView, @NonNull WebView appInfoWebview) {
    this.rootView = rootView;
    this.appInfoWebview = appInfoWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root rather than the parent, which bind
    // needs. The parent still supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.app_info, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.app_info_webview;
      WebView appInfoWebview = rootView.findViewById(id);
      if (appInfoWebview == null) {
        break missingId;
      }

      return new AppInfoBinding((LinearLayout) rootView, appInfoWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
