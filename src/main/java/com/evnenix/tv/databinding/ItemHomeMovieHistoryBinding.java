/*
 * Gives typed access to the child views of the item_home_movie_history layout, whose root must be
 * a LinearLayout. Both inflate overloads build the view tree and hand its root to bind, which
 * looks up ten child views by id in a fixed order. It either stores every one in a final field or
 * throws naming the first that was not found. The references never change afterwards, so callers
 * can update those views without repeated lookups.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class ItemHomeMovieHistoryBinding implements ViewBinding {
  /**
   * Root of the bound tree; private and reached through getRoot, which returns it as a
   * LinearLayout rather than the plain View of the ViewBinding interface.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is set once by the constructor and is non-null, because bind throws
   * before construction if any of the lookups returns null.
   */
  @NonNull
  public final ImageView homeMovieFavoriteBadge;

  @NonNull
  public final LinearLayout homeMovieInfoPanel;

  @NonNull
  public final TextView homeMovieMetaText;

  @NonNull
  public final TextView homeMoviePosterFallbackText;

  @NonNull
  public final FrameLayout homeMoviePosterFrame;

  @NonNull
  public final View homeMoviePosterHighlightOverlay;

  @NonNull
  public final ImageView homeMoviePosterImage;

  @NonNull
  public final FrameLayout homeMovieProgressContainer;

  @NonNull
  public final View homeMovieProgressFill;

  @NonNull
  public final TextView homeMovieTitleText;

  private ItemHomeMovieHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView homeMovieFavoriteBadge, @NonNull LinearLayout homeMovieInfoPanel,
      @NonNull TextView homeMovieMetaText, @NonNull TextView homeMoviePosterFallbackText,
      @NonNull FrameLayout homeMoviePosterFrame,
      @NonNull View homeMoviePosterHighlightOverlay, @NonNull ImageView homeMoviePosterImage,
      @NonNull FrameLayout homeMovieProgressContainer, @NonNull View homeMovieProgressFill,
      @NonNull TextView homeMovieTitleText) {
    this.rootView = rootView;
    this.homeMovieFavoriteBadge = homeMovieFavoriteBadge;
    this.homeMovieInfoPanel = homeMovieInfoPanel;
    this.homeMovieMetaText = homeMovieMetaText;
    this.homeMoviePosterFallbackText = homeMoviePosterFallbackText;
    this.homeMoviePosterFrame = homeMoviePosterFrame;
    this.homeMoviePosterHighlightOverlay = homeMoviePosterHighlightOverlay;
    this.homeMoviePosterImage = homeMoviePosterImage;
    this.homeMovieProgressContainer = homeMovieProgressContainer;
    this.homeMovieProgressFill = homeMovieProgressFill;
    this.homeMovieTitleText = homeMovieTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeMovieHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_ attributes are not turned into layout params
    // and the view is attached nowhere; the caller must add it to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeMovieHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching, so inflate returns the layout's own
    // root rather than parent; parent only supplies layout params, and the addView below does the
    // attaching.
    View root = inflater.inflate(R.layout.item_home_movie_history, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeMovieHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // Checks run in this order, so only the earliest missing view is reported: if
      // homeMovieMetaText and homeMovieTitleText were both absent, the exception would name
      // homeMovieMetaText.
      id = R.id.homeMovieFavoriteBadge;
      ImageView homeMovieFavoriteBadge = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieFavoriteBadge == null) {
        break missingId;
      }

      id = R.id.homeMovieInfoPanel;
      LinearLayout homeMovieInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieInfoPanel == null) {
        break missingId;
      }

      id = R.id.homeMovieMetaText;
      TextView homeMovieMetaText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieMetaText == null) {
        break missingId;
      }

      id = R.id.homeMoviePosterFallbackText;
      TextView homeMoviePosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterFallbackText == null) {
        break missingId;
      }

      id = R.id.homeMoviePosterFrame;
      FrameLayout homeMoviePosterFrame = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterFrame == null) {
        break missingId;
      }

      id = R.id.homeMoviePosterHighlightOverlay;
      View homeMoviePosterHighlightOverlay = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterHighlightOverlay == null) {
        break missingId;
      }

      id = R.id.homeMoviePosterImage;
      ImageView homeMoviePosterImage = ViewBindings.findChildViewById(rootView, id);
      if (homeMoviePosterImage == null) {
        break missingId;
      }

      id = R.id.homeMovieProgressContainer;
      FrameLayout homeMovieProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieProgressContainer == null) {
        break missingId;
      }

      id = R.id.homeMovieProgressFill;
      View homeMovieProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieProgressFill == null) {
        break missingId;
      }

      id = R.id.homeMovieTitleText;
      TextView homeMovieTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeMovieTitleText == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeeded; the cast requires the root itself to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new ItemHomeMovieHistoryBinding((LinearLayout) rootView, homeMovieFavoriteBadge,
          homeMovieInfoPanel, homeMovieMetaText, homeMoviePosterFallbackText, homeMoviePosterFrame,
          homeMoviePosterHighlightOverlay, homeMoviePosterImage, homeMovieProgressContainer,
          homeMovieProgressFill, homeMovieTitleText);
    }
    // id still holds the constant from the failed step, and getResourceName turns it into the full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
