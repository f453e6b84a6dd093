/*
 * Binds the five child views of the item_server_portal layout, whose root must be a FrameLayout,
 * to final fields. inflate creates the tree without attaching it through the inflater and passes
 * its root to bind. bind finds each child by id in sequence and either constructs the binding or
 * throws naming the first id that returned null.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class ItemServerPortalBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView serverPortalAddText;

  @NonNull
  public final TextView serverPortalBadgeText;

  /**
   * serverPortalDot is kept as a plain View, so bind accepts any view type for this id.
   */
  @NonNull
  public final View serverPortalDot;

  @NonNull
  public final TextView serverPortalMetaText;

  @NonNull
  public final TextView serverPortalTitleText;

  private ItemServerPortalBinding(@NonNull FrameLayout rootView,
      @NonNull TextView serverPortalAddText, @NonNull TextView serverPortalBadgeText,
      @NonNull View serverPortalDot, @NonNull TextView serverPortalMetaText,
      @NonNull TextView serverPortalTitleText) {
    this.rootView = rootView;
    this.serverPortalAddText = serverPortalAddText;
    this.serverPortalBadgeText = serverPortalBadgeText;
    this.serverPortalDot = serverPortalDot;
    this.serverPortalMetaText = serverPortalMetaText;
    this.serverPortalTitleText = serverPortalTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the item's FrameLayout root rather than parent,
    // and attaching, which needs a non-null parent, happens only through addView.
    View root = inflater.inflate(R.layout.item_server_portal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerPortalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // serverPortalAddText is checked first, so if it and serverPortalTitleText were both missing
      // the exception names serverPortalAddText.
      id = R.id.serverPortalAddText;
      TextView serverPortalAddText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalAddText == null) {
        break missingId;
      }

      id = R.id.serverPortalBadgeText;
      TextView serverPortalBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalBadgeText == null) {
        break missingId;
      }

      id = R.id.serverPortalDot;
      View serverPortalDot = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDot == null) {
        break missingId;
      }

      id = R.id.serverPortalMetaText;
      TextView serverPortalMetaText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalMetaText == null) {
        break missingId;
      }

      id = R.id.serverPortalTitleText;
      TextView serverPortalTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalTitleText == null) {
        break missingId;
      }

      // Reached only when all five children were found; the cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new ItemServerPortalBinding((FrameLayout) rootView, serverPortalAddText,
          serverPortalBadgeText, serverPortalDot, serverPortalMetaText, serverPortalTitleText);
    }
    // id holds the constant of the failed lookup; getResourceName converts it to a resource name
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
