/*
 * Holds typed references to the fifteen child views of the item_series_browser layout, whose root
 * must be a FrameLayout. inflate builds the tree and passes it to bind, which resolves every child
 * by id in the order listed. It builds the binding only when all are present, and otherwise throws
 * with the name of the first id it could not find. For binding to succeed, the layout must contain
 * both groups of download views, the seriesDownload ones and the seriesTvDownload ones, as well as
 * both seriesThumbImage and seriesThumbnailImage.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class ItemSeriesBrowserBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * All public fields are final and set once from bind's non-null lookups, so code reading them
   * needs no null checks.
   */
  @NonNull
  public final View seriesBackgroundScrim;

  @NonNull
  public final ImageButton seriesDownloadButton;

  @NonNull
  public final ProgressBar seriesDownloadProgress;

  @NonNull
  public final FrameLayout seriesDownloadSlot;

  @NonNull
  public final LinearLayout seriesRowContent;

  @NonNull
  public final TextView seriesSubtitleText;

  @NonNull
  public final LinearLayout seriesTextContainer;

  @NonNull
  public final FrameLayout seriesThumbBox;

  /**
   * seriesThumbImage and seriesThumbnailImage are separate ids and separate required views; each
   * lookup below must succeed on its own.
   */
  @NonNull
  public final ImageView seriesThumbImage;

  @NonNull
  public final ImageView seriesThumbPlayIcon;

  @NonNull
  public final ImageView seriesThumbnailImage;

  @NonNull
  public final TextView seriesTitleText;

  @NonNull
  public final FrameLayout seriesTvDownloadBadge;

  @NonNull
  public final ImageView seriesTvDownloadIcon;

  @NonNull
  public final ProgressBar seriesTvDownloadProgress;

  /**
   * Private constructor; the only caller is bind, after every child passed its null check.
   */
  private ItemSeriesBrowserBinding(@NonNull FrameLayout rootView,
      @NonNull View seriesBackgroundScrim, @NonNull ImageButton seriesDownloadButton,
      @NonNull ProgressBar seriesDownloadProgress, @NonNull FrameLayout seriesDownloadSlot,
      @NonNull LinearLayout seriesRowContent, @NonNull TextView seriesSubtitleText,
      @NonNull LinearLayout seriesTextContainer, @NonNull FrameLayout seriesThumbBox,
      @NonNull ImageView seriesThumbImage, @NonNull ImageView seriesThumbPlayIcon,
      @NonNull ImageView seriesThumbnailImage, @NonNull TextView seriesTitleText,
      @NonNull FrameLayout seriesTvDownloadBadge, @NonNull ImageView seriesTvDownloadIcon,
      @NonNull ProgressBar seriesTvDownloadProgress) {
    this.rootView = rootView;
    this.seriesBackgroundScrim = seriesBackgroundScrim;
    this.seriesDownloadButton = seriesDownloadButton;
    this.seriesDownloadProgress = seriesDownloadProgress;
    this.seriesDownloadSlot = seriesDownloadSlot;
    this.seriesRowContent = seriesRowContent;
    this.seriesSubtitleText = seriesSubtitleText;
    this.seriesTextContainer = seriesTextContainer;
    this.seriesThumbBox = seriesThumbBox;
    this.seriesThumbImage = seriesThumbImage;
    this.seriesThumbPlayIcon = seriesThumbPlayIcon;
    this.seriesThumbnailImage = seriesThumbnailImage;
    this.seriesTitleText = seriesTitleText;
    this.seriesTvDownloadBadge = seriesTvDownloadBadge;
    this.seriesTvDownloadIcon = seriesTvDownloadIcon;
    this.seriesTvDownloadProgress = seriesTvDownloadProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeriesBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a container
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeriesBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to inflate keeps the returned view as the item root instead of parent, which
    // bind needs for its FrameLayout cast; attaching is left to addView below.
    View root = inflater.inflate(R.layout.item_series_browser, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeriesBrowserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // The scrim is looked up first, so a layout lacking both it and seriesTitleText reports
      // seriesBackgroundScrim.
      id = R.id.seriesBackgroundScrim;
      View seriesBackgroundScrim = ViewBindings.findChildViewById(rootView, id);
      if (seriesBackgroundScrim == null) {
        break missingId;
      }

      id = R.id.seriesDownloadButton;
      // If a view with this id exists but is not an ImageButton, the assignment throws
      // ClassCastException rather than the missing-view exception.
      ImageButton seriesDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (seriesDownloadButton == null) {
        break missingId;
      }

      id = R.id.seriesDownloadProgress;
      ProgressBar seriesDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (seriesDownloadProgress == null) {
        break missingId;
      }

      id = R.id.seriesDownloadSlot;
      FrameLayout seriesDownloadSlot = ViewBindings.findChildViewById(rootView, id);
      if (seriesDownloadSlot == null) {
        break missingId;
      }

      id = R.id.seriesRowContent;
      LinearLayout seriesRowContent = ViewBindings.findChildViewById(rootView, id);
      if (seriesRowContent == null) {
        break missingId;
      }

      id = R.id.seriesSubtitleText;
      TextView seriesSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (seriesSubtitleText == null) {
        break missingId;
      }

      id = R.id.seriesTextContainer;
      LinearLayout seriesTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (seriesTextContainer == null) {
        break missingId;
      }

      id = R.id.seriesThumbBox;
      FrameLayout seriesThumbBox = ViewBindings.findChildViewById(rootView, id);
      if (seriesThumbBox == null) {
        break missingId;
      }

      id = R.id.seriesThumbImage;
      ImageView seriesThumbImage = ViewBindings.findChildViewById(rootView, id);
      if (seriesThumbImage == null) {
        break missingId;
      }

      id = R.id.seriesThumbPlayIcon;
      ImageView seriesThumbPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (seriesThumbPlayIcon == null) {
        break missingId;
      }

      id = R.id.seriesThumbnailImage;
      ImageView seriesThumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (seriesThumbnailImage == null) {
        break missingId;
      }

      id = R.id.seriesTitleText;
      TextView seriesTitleText = ViewBindings.findChildViewById(rootView, id);
      if (seriesTitleText == null) {
        break missingId;
      }

      id = R.id.seriesTvDownloadBadge;
      FrameLayout seriesTvDownloadBadge = ViewBindings.findChildViewById(rootView, id);
      if (seriesTvDownloadBadge == null) {
        break missingId;
      }

      id = R.id.seriesTvDownloadIcon;
      ImageView seriesTvDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (seriesTvDownloadIcon == null) {
        break missingId;
      }

      id = R.id.seriesTvDownloadProgress;
      ProgressBar seriesTvDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (seriesTvDownloadProgress == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned views; the cast requires the root itself to
      // be a FrameLayout.
      return new ItemSeriesBrowserBinding((FrameLayout) rootView, seriesBackgroundScrim,
          seriesDownloadButton, seriesDownloadProgress, seriesDownloadSlot, seriesRowContent,
          seriesSubtitleText, seriesTextContainer, seriesThumbBox, seriesThumbImage,
          seriesThumbPlayIcon, seriesThumbnailImage, seriesTitleText, seriesTvDownloadBadge,
          seriesTvDownloadIcon, seriesTvDownloadProgress);
    }
    // This line runs only after a break, so id always names the child that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The message gives the resource name of the first missing child, for example the
    // seriesTvDownloadIcon id when that lookup alone returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
