/*
 * Collects the entries of the settings2_rail_items layout: eleven menu items, each a LinearLayout,
 * plus the LinearLayout root that holds them. inflate creates the tree from the layout resource
 * and passes its root to bind. bind finds the eleven items by id, casts the root for the twelfth
 * field, and builds the binding through the private constructor. A binding exists only when every
 * item was found, so callers can read any field without a null check.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class Settings2RailItemsBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same object that it stores in settings2RailItems.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout settings2MenuAdvancedItem;

  @NonNull
  public final LinearLayout settings2MenuAppearanceItem;

  @NonNull
  public final LinearLayout settings2MenuApplicationInfoItem;

  @NonNull
  public final LinearLayout settings2MenuClearCacheItem;

  @NonNull
  public final LinearLayout settings2MenuDeviceInfoItem;

  @NonNull
  public final LinearLayout settings2MenuLayoutItem;

  @NonNull
  public final LinearLayout settings2MenuManageCategoriesItem;

  @NonNull
  public final LinearLayout settings2MenuParentalItem;

  @NonNull
  public final LinearLayout settings2MenuPlaybackItem;

  @NonNull
  public final LinearLayout settings2MenuSupportItem;

  @NonNull
  public final LinearLayout settings2MenuUpdateMacItem;

  /**
   * The container of the menu items, which is the root view itself and not a child found by id.
   */
  @NonNull
  public final LinearLayout settings2RailItems;

  /**
   * Reached only from bind once all eleven lookups have returned a view, which keeps every public
   * field non-null.
   */
  private Settings2RailItemsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout settings2MenuAdvancedItem,
      @NonNull LinearLayout settings2MenuAppearanceItem,
      @NonNull LinearLayout settings2MenuApplicationInfoItem,
      @NonNull LinearLayout settings2MenuClearCacheItem,
      @NonNull LinearLayout settings2MenuDeviceInfoItem, @NonNull LinearLayout settings2MenuLayoutItem,
      @NonNull LinearLayout settings2MenuManageCategoriesItem,
      @NonNull LinearLayout settings2MenuParentalItem, @NonNull LinearLayout settings2MenuPlaybackItem,
      @NonNull LinearLayout settings2MenuSupportItem, @NonNull LinearLayout settings2MenuUpdateMacItem,
      @NonNull LinearLayout settings2RailItems) {
    this.rootView = rootView;
    this.settings2MenuAdvancedItem = settings2MenuAdvancedItem;
    this.settings2MenuAppearanceItem = settings2MenuAppearanceItem;
    this.settings2MenuApplicationInfoItem = settings2MenuApplicationInfoItem;
    this.settings2MenuClearCacheItem = settings2MenuClearCacheItem;
    this.settings2MenuDeviceInfoItem = settings2MenuDeviceInfoItem;
    this.settings2MenuLayoutItem = settings2MenuLayoutItem;
    this.settings2MenuManageCategoriesItem = settings2MenuManageCategoriesItem;
    this.settings2MenuParentalItem = settings2MenuParentalItem;
    this.settings2MenuPlaybackItem = settings2MenuPlaybackItem;
    this.settings2MenuSupportItem = settings2MenuSupportItem;
    this.settings2MenuUpdateMacItem = settings2MenuUpdateMacItem;
    this.settings2RailItems = settings2RailItems;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2RailItemsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, no attaching, so the caller must place the returned root into a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2RailItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root gets matching layout params. Inflating with false makes
    // the call return the layout root itself, which bind expects.
    View root = inflater.inflate(R.layout.settings2_rail_items, parent, false);
    if (attachToParent) {
      // Attaching happens here instead of in the inflater. attachToParent true with a null parent
      // throws at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the eleven items one by one in the order below. The first id that yields null ends
   * the search, and its name is reported. Later items are never checked, so one run reports at
   * most one missing id.
   */
  @NonNull
  public static Settings2RailItemsBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id in "id".
    int id;
    missingId: {
      // Each lookup searches the descendants of rootView. A view with this id that is not a
      // LinearLayout causes ClassCastException on assignment, not the missing-id path.
      id = R.id.settings2MenuAdvancedItem;
      LinearLayout settings2MenuAdvancedItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuAdvancedItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuAppearanceItem;
      LinearLayout settings2MenuAppearanceItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuAppearanceItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuApplicationInfoItem;
      LinearLayout settings2MenuApplicationInfoItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuApplicationInfoItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuClearCacheItem;
      LinearLayout settings2MenuClearCacheItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuClearCacheItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuDeviceInfoItem;
      LinearLayout settings2MenuDeviceInfoItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuDeviceInfoItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuLayoutItem;
      LinearLayout settings2MenuLayoutItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuLayoutItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuManageCategoriesItem;
      LinearLayout settings2MenuManageCategoriesItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuManageCategoriesItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuParentalItem;
      LinearLayout settings2MenuParentalItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuParentalItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuPlaybackItem;
      LinearLayout settings2MenuPlaybackItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuPlaybackItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuSupportItem;
      LinearLayout settings2MenuSupportItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuSupportItem == null) {
        break missingId;
      }

      id = R.id.settings2MenuUpdateMacItem;
      LinearLayout settings2MenuUpdateMacItem = ViewBindings.findChildViewById(rootView, id);
      if (settings2MenuUpdateMacItem == null) {
        break missingId;
      }

      // The container is the root itself, cast only after all eleven lookups pass. A root of
      // another type fails here with ClassCastException, not with the missing-view message.
      LinearLayout settings2RailItems = (LinearLayout) rootView;

      // rootView appears twice: as the private root behind getRoot and as the value of
      // settings2RailItems.
      return new Settings2RailItemsBinding((LinearLayout) rootView, settings2MenuAdvancedItem,
          settings2MenuAppearanceItem, settings2MenuApplicationInfoItem,
          settings2MenuClearCacheItem, settings2MenuDeviceInfoItem, settings2MenuLayoutItem,
          settings2MenuManageCategoriesItem, settings2MenuParentalItem, settings2MenuPlaybackItem,
          settings2MenuSupportItem, settings2MenuUpdateMacItem, settings2RailItems);
    }
    // Converts the id of the first missing item into its package:type/entry resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException, so no binding object is produced when any item is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
