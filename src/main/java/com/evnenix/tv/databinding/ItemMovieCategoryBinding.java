/*
 * Binds the two text views of the item_movie_category layout, whose root must be a LinearLayout.
 * inflate creates the tree, and bind looks up categoryCountText then categoryTitleText and throws
 * naming the first missing id. The result keeps those references in final fields.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class ItemMovieCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView categoryCountText;

  @NonNull
  public final TextView categoryTitleText;

  private ItemMovieCategoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView categoryCountText, @NonNull TextView categoryTitleText) {
    this.rootView = rootView;
    this.categoryCountText = categoryCountText;
    this.categoryTitleText = categoryTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMovieCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMovieCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout's own root comes back; parent, if present, only
    // supplies layout params, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_movie_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMovieCategoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // Because the count text is checked first, a layout lacking both views reports
      // categoryCountText.
      id = R.id.categoryCountText;
      TextView categoryCountText = ViewBindings.findChildViewById(rootView, id);
      if (categoryCountText == null) {
        break missingId;
      }

      id = R.id.categoryTitleText;
      TextView categoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitleText == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if the root has another type.
      return new ItemMovieCategoryBinding((LinearLayout) rootView, categoryCountText,
          categoryTitleText);
    }
    // Reached only through break, with id naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
