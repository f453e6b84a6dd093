/*
 * Wraps the views of the item_movie layout, whose root must be a FrameLayout, so callers reach its
 * thirteen child views through typed final fields. The inflate overloads create the tree and pass
 * its root to bind. bind resolves each child by id in sequence and builds the instance only when
 * all were found; otherwise it throws with the name of the first missing id. The instance never
 * replaces its references, so each binding stays tied to the one tree it was built from.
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

public final class ItemMovieBinding implements ViewBinding {
  /**
   * Held privately and exposed by getRoot, narrowed to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is final and non-null; bind throws before calling the constructor if
   * any of these thirteen lookups fails.
   */
  @NonNull
  public final LinearLayout movieCardContent;

  @NonNull
  public final ImageView movieFavoriteBadge;

  @NonNull
  public final LinearLayout movieInfoPanel;

  /**
   * bind requires both this panel and movieInfoPanel, along with both title texts, so the layout
   * must contain both sets of views for binding to succeed.
   */
  @NonNull
  public final LinearLayout movieModernInfoPanel;

  @NonNull
  public final TextView movieModernMetaText;

  @NonNull
  public final TextView movieModernTitleText;

  @NonNull
  public final FrameLayout moviePosterContainer;

  @NonNull
  public final TextView moviePosterFallbackText;

  @NonNull
  public final View moviePosterHighlightOverlay;

  @NonNull
  public final ImageView moviePosterImage;

  @NonNull
  public final FrameLayout movieProgressContainer;

  @NonNull
  public final View movieProgressFill;

  @NonNull
  public final TextView movieTitleText;

  /**
   * Private: bind is the only path that creates an instance, which keeps the non-null guarantee of
   * the fields.
   */
  private ItemMovieBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout movieCardContent,
      @NonNull ImageView movieFavoriteBadge, @NonNull LinearLayout movieInfoPanel,
      @NonNull LinearLayout movieModernInfoPanel, @NonNull TextView movieModernMetaText,
      @NonNull TextView movieModernTitleText, @NonNull FrameLayout moviePosterContainer,
      @NonNull TextView moviePosterFallbackText, @NonNull View moviePosterHighlightOverlay,
      @NonNull ImageView moviePosterImage, @NonNull FrameLayout movieProgressContainer,
      @NonNull View movieProgressFill, @NonNull TextView movieTitleText) {
    this.rootView = rootView;
    this.movieCardContent = movieCardContent;
    this.movieFavoriteBadge = movieFavoriteBadge;
    this.movieInfoPanel = movieInfoPanel;
    this.movieModernInfoPanel = movieModernInfoPanel;
    this.movieModernMetaText = movieModernMetaText;
    this.movieModernTitleText = movieModernTitleText;
    this.moviePosterContainer = moviePosterContainer;
    this.moviePosterFallbackText = moviePosterFallbackText;
    this.moviePosterHighlightOverlay = moviePosterHighlightOverlay;
    this.moviePosterImage = moviePosterImage;
    this.movieProgressContainer = movieProgressContainer;
    this.movieProgressFill = movieProgressFill;
    this.movieTitleText = movieTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root carries no layout params
    // from a container until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the item's own FrameLayout root instead of
    // parent; parent, when given, only shapes the root's layout params.
    View root = inflater.inflate(R.layout.item_movie, parent, false);
    // With attachToParent true and a null parent, the addView call throws NullPointerException, so
    // callers must supply parent in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      id = R.id.movieCardContent;
      // Assigning the generic lookup to LinearLayout throws ClassCastException if a view with this
      // id exists but is another type, which bind does not turn into the missing-view message.
      LinearLayout movieCardContent = ViewBindings.findChildViewById(rootView, id);
      if (movieCardContent == null) {
        break missingId;
      }

      id = R.id.movieFavoriteBadge;
      ImageView movieFavoriteBadge = ViewBindings.findChildViewById(rootView, id);
      if (movieFavoriteBadge == null) {
        break missingId;
      }

      id = R.id.movieInfoPanel;
      LinearLayout movieInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieInfoPanel == null) {
        break missingId;
      }

      id = R.id.movieModernInfoPanel;
      LinearLayout movieModernInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieModernInfoPanel == null) {
        break missingId;
      }

      id = R.id.movieModernMetaText;
      TextView movieModernMetaText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernMetaText == null) {
        break missingId;
      }

      id = R.id.movieModernTitleText;
      TextView movieModernTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieModernTitleText == null) {
        break missingId;
      }

      id = R.id.moviePosterContainer;
      FrameLayout moviePosterContainer = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterContainer == null) {
        break missingId;
      }

      id = R.id.moviePosterFallbackText;
      TextView moviePosterFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterFallbackText == null) {
        break missingId;
      }

      id = R.id.moviePosterHighlightOverlay;
      View moviePosterHighlightOverlay = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterHighlightOverlay == null) {
        break missingId;
      }

      id = R.id.moviePosterImage;
      ImageView moviePosterImage = ViewBindings.findChildViewById(rootView, id);
      if (moviePosterImage == null) {
        break missingId;
      }

      id = R.id.movieProgressContainer;
      FrameLayout movieProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (movieProgressContainer == null) {
        break missingId;
      }

      id = R.id.movieProgressFill;
      View movieProgressFill = ViewBindings.findChildViewById(rootView, id);
      if (movieProgressFill == null) {
        break missingId;
      }

      id = R.id.movieTitleText;
      TextView movieTitleText = ViewBindings.findChildViewById(rootView, id);
      if (movieTitleText == null) {
        break missingId;
      }

      // Only reached when all thirteen views were found; the FrameLayout cast fails with
      // ClassCastException if the root is some other view type.
      return new ItemMovieBinding((FrameLayout) rootView, movieCardContent, movieFavoriteBadge,
          movieInfoPanel, movieModernInfoPanel, movieModernMetaText, movieModernTitleText,
          moviePosterContainer, moviePosterFallbackText, moviePosterHighlightOverlay,
          moviePosterImage, movieProgressContainer, movieProgressFill, movieTitleText);
    }
    // id is the constant from the lookup that broke out of the block, resolved here to its
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
