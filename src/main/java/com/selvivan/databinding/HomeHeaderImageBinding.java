/*
 * Wraps the home header image layout, whose root is itself an ImageView, so the root and cityImage
 * are the same view object. Both inflate overloads end in bind, which does no child lookup and
 * only casts the root, so any view that is not an ImageView fails with ClassCastException.
 */
package com.selvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvivan.R;

public final class HomeHeaderImageBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView cityImage;

  private HomeHeaderImageBinding(@NonNull ImageView rootView, @NonNull ImageView cityImage) {
    this.rootView = rootView;
    this.cityImage = cityImage;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeHeaderImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeHeaderImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets parent supply the root's layout params without attaching it;
    // attachment happens below only on request, and attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.home_header_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeHeaderImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ImageView cityImage = (ImageView) rootView;

    return new HomeHeaderImageBinding((ImageView) rootView, cityImage);
  }
}
