/*
 * Binds the item_settings_category_toggle view tree: a LinearLayout root with two TextViews and an
 * AppCompatCheckBox found by id and held in final fields. inflate builds the tree and passes it to
 * bind, which fills the fields or throws naming the first id it could not find.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class ItemSettingsCategoryToggleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView categoryCountText;

  @NonNull
  public final AppCompatCheckBox categoryEnabledCheck;

  @NonNull
  public final TextView categoryTitleText;

  private ItemSettingsCategoryToggleBinding(@NonNull LinearLayout rootView,
      @NonNull TextView categoryCountText, @NonNull AppCompatCheckBox categoryEnabledCheck,
      @NonNull TextView categoryTitleText) {
    this.rootView = rootView;
    this.categoryCountText = categoryCountText;
    this.categoryEnabledCheck = categoryEnabledCheck;
    this.categoryTitleText = categoryTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsCategoryToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsCategoryToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here; the root is added to it below only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_settings_category_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsCategoryToggleBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds the failing one; with both the count
    // and title views absent, categoryCountText is reported.
    missingId: {
      id = R.id.categoryCountText;
      TextView categoryCountText = ViewBindings.findChildViewById(rootView, id);
      if (categoryCountText == null) {
        break missingId;
      }

      id = R.id.categoryEnabledCheck;
      // findChildViewById hands back the found view as AppCompatCheckBox; a view of another class
      // at this id throws ClassCastException here instead of breaking out.
      AppCompatCheckBox categoryEnabledCheck = ViewBindings.findChildViewById(rootView, id);
      if (categoryEnabledCheck == null) {
        break missingId;
      }

      id = R.id.categoryTitleText;
      TextView categoryTitleText = ViewBindings.findChildViewById(rootView, id);
      if (categoryTitleText == null) {
        break missingId;
      }

      return new ItemSettingsCategoryToggleBinding((LinearLayout) rootView, categoryCountText,
          categoryEnabledCheck, categoryTitleText);
    }
    // If only the title view is absent, this yields com.evnenix.tv:id/categoryTitleText, which
    // ends the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
