/*
 * Wraps one inflated item_server_portal_hero view tree and keeps direct references to its
 * FrameLayout root and ten required child views, so callers can fill those views through fields
 * instead of repeated lookups. Both inflate overloads create the tree and hand it to bind, which
 * is also the entry point for a tree that already exists. bind finds each child by id in a fixed
 * order and either builds the instance or throws on the first id it cannot find, so every field of
 * a returned binding is set.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class ItemServerPortalHeroBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView serverPortalHeroBadgeText;

  /**
   * The only bound child typed as a LinearLayout; the other nine are TextViews.
   */
  @NonNull
  public final LinearLayout serverPortalHeroDetails;

  @NonNull
  public final TextView serverPortalHeroExpiryText;

  @NonNull
  public final TextView serverPortalHeroKindText;

  @NonNull
  public final TextView serverPortalHeroMacText;

  @NonNull
  public final TextView serverPortalHeroNameText;

  @NonNull
  public final TextView serverPortalHeroOptionsText;

  @NonNull
  public final TextView serverPortalHeroRefreshText;

  @NonNull
  public final TextView serverPortalHeroSlotText;

  @NonNull
  public final TextView serverPortalHeroUrlText;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found; the constructor itself stores them without checks.
   */
  private ItemServerPortalHeroBinding(@NonNull FrameLayout rootView,
      @NonNull TextView serverPortalHeroBadgeText, @NonNull LinearLayout serverPortalHeroDetails,
      @NonNull TextView serverPortalHeroExpiryText, @NonNull TextView serverPortalHeroKindText,
      @NonNull TextView serverPortalHeroMacText, @NonNull TextView serverPortalHeroNameText,
      @NonNull TextView serverPortalHeroOptionsText, @NonNull TextView serverPortalHeroRefreshText,
      @NonNull TextView serverPortalHeroSlotText, @NonNull TextView serverPortalHeroUrlText) {
    this.rootView = rootView;
    this.serverPortalHeroBadgeText = serverPortalHeroBadgeText;
    this.serverPortalHeroDetails = serverPortalHeroDetails;
    this.serverPortalHeroExpiryText = serverPortalHeroExpiryText;
    this.serverPortalHeroKindText = serverPortalHeroKindText;
    this.serverPortalHeroMacText = serverPortalHeroMacText;
    this.serverPortalHeroNameText = serverPortalHeroNameText;
    this.serverPortalHeroOptionsText = serverPortalHeroOptionsText;
    this.serverPortalHeroRefreshText = serverPortalHeroRefreshText;
    this.serverPortalHeroSlotText = serverPortalHeroSlotText;
    this.serverPortalHeroUrlText = serverPortalHeroUrlText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerPortalHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the new root is left unattached, and the caller must add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerPortalHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with false lets the inflater build layout params suited to parent without
    // attaching; attaching is done separately below. parent must be non-null when attachToParent
    // is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_server_portal_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws while the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ItemServerPortalHeroBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so when a break leaves this block, id names the
    // view that was absent. Only the first absent view in this order is reported: if the badge and
    // url views are both absent, the message names the badge.
    missingId: {
      id = R.id.serverPortalHeroBadgeText;
      // findChildViewById searches below rootView and returns null when nothing matches; a view of
      // another class at this id fails the assignment with ClassCastException instead of reaching
      // the missing-view path.
      TextView serverPortalHeroBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroBadgeText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroDetails;
      LinearLayout serverPortalHeroDetails = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroDetails == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroExpiryText;
      TextView serverPortalHeroExpiryText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroExpiryText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroKindText;
      TextView serverPortalHeroKindText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroKindText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroMacText;
      TextView serverPortalHeroMacText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroMacText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroNameText;
      TextView serverPortalHeroNameText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroNameText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroOptionsText;
      TextView serverPortalHeroOptionsText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroOptionsText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroRefreshText;
      TextView serverPortalHeroRefreshText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroRefreshText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroSlotText;
      TextView serverPortalHeroSlotText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroSlotText == null) {
        break missingId;
      }

      id = R.id.serverPortalHeroUrlText;
      TextView serverPortalHeroUrlText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalHeroUrlText == null) {
        break missingId;
      }

      // The cast runs only after all ten lookups succeed; a root that is not a FrameLayout then
      // throws ClassCastException rather than the missing-view error.
      return new ItemServerPortalHeroBinding((FrameLayout) rootView, serverPortalHeroBadgeText,
          serverPortalHeroDetails, serverPortalHeroExpiryText, serverPortalHeroKindText,
          serverPortalHeroMacText, serverPortalHeroNameText, serverPortalHeroOptionsText,
          serverPortalHeroRefreshText, serverPortalHeroSlotText, serverPortalHeroUrlText);
    }
    // getResourceName gives "package:type/entry". If the last lookup failed, that is
    // "com.evnenix.tv:id/serverPortalHeroUrlText". An id unknown to these resources throws
    // Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null: it returns a complete binding or ends here with an unchecked
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
