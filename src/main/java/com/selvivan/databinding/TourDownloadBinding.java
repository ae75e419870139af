/*
 * Binds the tour download screen, a ScrollView root holding twenty required children: containers
 * for buttons, statistics and progress, cancel, delete and download controls, an error text, a
 * spinner and a progress bar, and labels and values for map data and resource sizes. The inflate
 * overloads create the layout detached, optionally add it to a parent, then hand the new root to
 * bind. bind looks each child up by id in a fixed order and either builds the binding or throws
 * naming the first id not found, so a layout whose ids no longer match fails at bind time.
 */
package com.selvivan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvivan.R;

public final class TourDownloadBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the given root to that class; any other root type fails
   * with ClassCastException once all lookups have succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout buttonsContainer;

  /**
   * cancel is the only field typed Button; delete and download are declared as TextView, so the
   * layout may use any TextView subclass for them.
   */
  @NonNull
  public final Button cancel;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView download;

  @NonNull
  public final TextView downloadError;

  @NonNull
  public final TextView downloadedSizeLabel;

  @NonNull
  public final TextView inProgressText;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final TextView mapDataDownloadedSize;

  @NonNull
  public final TextView mapDataDownloadedSizeLabel;

  @NonNull
  public final TextView mapDataSize;

  @NonNull
  public final TextView mapDataSizeLabel;

  @NonNull
  public final LinearLayout notInProgressContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RelativeLayout progressContainer;

  @NonNull
  public final TextView progressLabel;

  @NonNull
  public final TextView resourcesDownloadedSize;

  @NonNull
  public final TextView resourcesSize;

  @NonNull
  public final TextView resourcesSizeLabel;

  @NonNull
  public final TableLayout statisticsContainer;

  /**
   * Stores references only; every value is non-null because bind calls this only after each lookup
   * has succeeded.
   */
  private TourDownloadBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout buttonsContainer, @NonNull Button cancel, @NonNull TextView delete,
      @NonNull TextView download, @NonNull TextView downloadError,
      @NonNull TextView downloadedSizeLabel, @NonNull TextView inProgressText,
      @NonNull ProgressBar loadingSpinner, @NonNull TextView mapDataDownloadedSize,
      @NonNull TextView mapDataDownloadedSizeLabel, @NonNull TextView mapDataSize,
      @NonNull TextView mapDataSizeLabel, @NonNull LinearLayout notInProgressContainer,
      @NonNull ProgressBar progress, @NonNull RelativeLayout progressContainer,
      @NonNull TextView progressLabel, @NonNull TextView resourcesDownloadedSize,
      @NonNull TextView resourcesSize, @NonNull TextView resourcesSizeLabel,
      @NonNull TableLayout statisticsContainer) {
    this.rootView = rootView;
    this.buttonsContainer = buttonsContainer;
    this.cancel = cancel;
    this.delete = delete;
    this.download = download;
    this.downloadError = downloadError;
    this.downloadedSizeLabel = downloadedSizeLabel;
    this.inProgressText = inProgressText;
    this.loadingSpinner = loadingSpinner;
    this.mapDataDownloadedSize = mapDataDownloadedSize;
    this.mapDataDownloadedSizeLabel = mapDataDownloadedSizeLabel;
    this.mapDataSize = mapDataSize;
    this.mapDataSizeLabel = mapDataSizeLabel;
    this.notInProgressContainer = notInProgressContainer;
    this.progress = progress;
    this.progressContainer = progressContainer;
    this.progressLabel = progressLabel;
    this.resourcesDownloadedSize = resourcesDownloadedSize;
    this.resourcesSize = resourcesSize;
    this.resourcesSizeLabel = resourcesSizeLabel;
    this.statisticsContainer = statisticsContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TourDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching while parent still supplies layout params for the
    // root; attachToParent true requires a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.tour_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the new root, not parent, so lookups run inside this layout even when it was
    // added to a parent that has other children.
    return bind(root);
  }

  /**
   * rootView must be this layout's root, not one of its children, because the lookups search below
   * it and the root itself is cast to ScrollView.
   */
  @NonNull
  public static TourDownloadBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the id of the first missing one is reported.
    int id;
    // Each failed lookup leaves id set to its own id before the break; for example, if both cancel
    // and progress were absent, only cancel is named because it is checked first.
    missingId: {
      id = R.id.buttons_container;
      // A child with this id but another class throws ClassCastException at this assignment
      // instead of breaking out of the block.
      LinearLayout buttonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.download;
      TextView download = ViewBindings.findChildViewById(rootView, id);
      if (download == null) {
        break missingId;
      }

      id = R.id.download_error;
      TextView downloadError = ViewBindings.findChildViewById(rootView, id);
      if (downloadError == null) {
        break missingId;
      }

      id = R.id.downloaded_size_label;
      TextView downloadedSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (downloadedSizeLabel == null) {
        break missingId;
      }

      id = R.id.in_progress_text;
      TextView inProgressText = ViewBindings.findChildViewById(rootView, id);
      if (inProgressText == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.map_data_downloaded_size;
      TextView mapDataDownloadedSize = ViewBindings.findChildViewById(rootView, id);
      if (mapDataDownloadedSize == null) {
        break missingId;
      }

      id = R.id.map_data_downloaded_size_label;
      TextView mapDataDownloadedSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (mapDataDownloadedSizeLabel == null) {
        break missingId;
      }

      id = R.id.map_data_size;
      TextView mapDataSize = ViewBindings.findChildViewById(rootView, id);
      if (mapDataSize == null) {
        break missingId;
      }

      id = R.id.map_data_size_label;
      TextView mapDataSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (mapDataSizeLabel == null) {
        break missingId;
      }

      id = R.id.not_in_progress_container;
      LinearLayout notInProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (notInProgressContainer == null) {
        break missingId;
      }

      // progress is checked after not_in_progress_container and before progress_container; the
      // order only decides which id the error names.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_container;
      RelativeLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progress_label;
      TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressLabel == null) {
        break missingId;
      }

      id = R.id.resources_downloaded_size;
      TextView resourcesDownloadedSize = ViewBindings.findChildViewById(rootView, id);
      if (resourcesDownloadedSize == null) {
        break missingId;
      }

      id = R.id.resources_size;
      TextView resourcesSize = ViewBindings.findChildViewById(rootView, id);
      if (resourcesSize == null) {
        break missingId;
      }

      id = R.id.resources_size_label;
      TextView resourcesSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (resourcesSizeLabel == null) {
        break missingId;
      }

      id = R.id.statistics_container;
      TableLayout statisticsContainer = ViewBindings.findChildViewById(rootView, id);
      if (statisticsContainer == null) {
        break missingId;
      }

      // The ScrollView cast comes only after all twenty lookups, so a root of the wrong type is
      // reported after the id checks, not before.
      return new TourDownloadBinding((ScrollView) rootView, buttonsContainer, cancel, delete,
          download, downloadError, downloadedSizeLabel, inProgressText, loadingSpinner,
          mapDataDownloadedSize, mapDataDownloadedSizeLabel, mapDataSize, mapDataSizeLabel,
          notInProgressContainer, progress, progressContainer, progressLabel,
          resourcesDownloadedSize, resourcesSize, resourcesSizeLabel, statisticsContainer);
    }
    // Reached only via a break above, so id holds the first lookup that returned null.
    // getResourceName yields a name such as com.selvivan:id/cancel for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing id ends in NullPointerException rather than a more specific exception type, so
    // a caller that wants to handle it must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
