/*
 * Binds the home header layout's named children, two texts, a search field with its edit text and
 * five buttons, to public fields. Unlike the other inflate methods here, this one only inflates
 * into a required parent and then binds that parent, so the parent becomes the binding's root and
 * every lookup searches below it. bind either returns a binding holding every child or throws
 * naming the first id it could not find.
 */
package com.selvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selvivan.R;

public final class HomeHeaderViewBinding implements ViewBinding {
  /**
   * Held as a plain View because it is whatever view bind was given; after inflate, that view is
   * the parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView claim;

  @NonNull
  public final Button downloadedGuides;

  @NonNull
  public final TextView introText;

  @NonNull
  public final Button lastViewed;

  @NonNull
  public final Button likedTours;

  @NonNull
  public final Button nearbyGuides;

  @NonNull
  public final Button ownGuides;

  @NonNull
  public final TextInputLayout search;

  @NonNull
  public final TextInputEditText searchInput;

  private HomeHeaderViewBinding(@NonNull View rootView, @NonNull TextView claim,
      @NonNull Button downloadedGuides, @NonNull TextView introText, @NonNull Button lastViewed,
      @NonNull Button likedTours, @NonNull Button nearbyGuides, @NonNull Button ownGuides,
      @NonNull TextInputLayout search, @NonNull TextInputEditText searchInput) {
    this.rootView = rootView;
    this.claim = claim;
    this.downloadedGuides = downloadedGuides;
    this.introText = introText;
    this.lastViewed = lastViewed;
    this.likedTours = likedTours;
    this.nearbyGuides = nearbyGuides;
    this.ownGuides = ownGuides;
    this.search = search;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check makes a null parent fail here with the message parent, before the
    // inflater is called.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so they are already under it
    // when bind searches parent.
    inflater.inflate(R.layout.home_header_view, parent);
    return bind(parent);
  }

  @NonNull
  public static HomeHeaderViewBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the id of the first missing one is reported.
    int id;
    // The labeled block is left by break on the first null lookup; only when every lookup succeeds
    // does control reach the constructor call and return.
    missingId: {
      id = R.id.claim;
      // findChildViewById returns its result through a generic type, so a view with this id but of
      // another class fails with ClassCastException at this assignment rather than yielding null.
      TextView claim = ViewBindings.findChildViewById(rootView, id);
      if (claim == null) {
        break missingId;
      }

      id = R.id.downloaded_guides;
      Button downloadedGuides = ViewBindings.findChildViewById(rootView, id);
      if (downloadedGuides == null) {
        break missingId;
      }

      id = R.id.introText;
      TextView introText = ViewBindings.findChildViewById(rootView, id);
      if (introText == null) {
        break missingId;
      }

      id = R.id.last_viewed;
      Button lastViewed = ViewBindings.findChildViewById(rootView, id);
      if (lastViewed == null) {
        break missingId;
      }

      id = R.id.likedTours;
      Button likedTours = ViewBindings.findChildViewById(rootView, id);
      if (likedTours == null) {
        break missingId;
      }

      id = R.id.nearby_guides;
      Button nearbyGuides = ViewBindings.findChildViewById(rootView, id);
      if (nearbyGuides == null) {
        break missingId;
      }

      id = R.id.own_guides;
      Button ownGuides = ViewBindings.findChildViewById(rootView, id);
      if (ownGuides == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputLayout search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchInput;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded, so every argument is non-null as the
      // constructor's annotations require.
      return new HomeHeaderViewBinding((View) rootView, claim, downloadedGuides, introText,
          lastViewed, likedTours, nearbyGuides, ownGuides, search, searchInput);
    }
    // getResourceName turns the numeric id into the form package:type/entry, for example
    // com.selvivan:id/claim. The exception type stays NullPointerException even though the cause
    // is a missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
