/*
 * Wraps the settings2_panel_support layout, whether freshly inflated or already present, and
 * exposes its buttons, text views, cards and pick rows as typed final fields. The inflate
 * overloads create the view tree and hand it to bind. bind searches for each required id in turn,
 * casts the root to ScrollView and only then builds the instance, so a returned binding has every
 * field set. If an id is missing, bind throws NullPointerException carrying that id's resource
 * name instead of returning anything.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * An instance is a fixed set of references taken at bind time; later changes to the view tree,
 * such as removing a card, are not reflected in these fields.
 */
public final class Settings2PanelSupportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button settings2DiagnosticsButton;

  @NonNull
  public final LinearLayout settings2DiagnosticsCodeRow;

  @NonNull
  public final TextView settings2DiagnosticsCodeText;

  @NonNull
  public final TextView settings2DiagnosticsStatusText;

  @NonNull
  public final Button settings2SpeedTestButton;

  @NonNull
  public final TextView settings2SupportAppText;

  @NonNull
  public final LinearLayout settings2SupportChannels;

  @NonNull
  public final LinearLayout settings2SupportColumns;

  @NonNull
  public final LinearLayout settings2SupportDeviceCard;

  /**
   * Unlike the other cards, this one is bound as a FrameLayout, so the view with this id must be a
   * FrameLayout or a subclass of it.
   */
  @NonNull
  public final FrameLayout settings2SupportDiagnosticsCard;

  @NonNull
  public final LinearLayout settings2SupportFixColumn;

  @NonNull
  public final TextView settings2SupportMacText;

  @NonNull
  public final TextView settings2SupportModelText;

  /**
   * Not a looked-up child but the root itself, cast in bind.
   */
  @NonNull
  public final ScrollView settings2SupportPanel;

  @NonNull
  public final LinearLayout settings2SupportPickOther;

  @NonNull
  public final LinearLayout settings2SupportPickReseller;

  @NonNull
  public final LinearLayout settings2SupportPickSite;

  @NonNull
  public final LinearLayout settings2SupportSpeedCard;

  @NonNull
  public final LinearLayout settings2SupportTalkColumn;

  private Settings2PanelSupportBinding(@NonNull ScrollView rootView,
      @NonNull Button settings2DiagnosticsButton,
      @NonNull LinearLayout settings2DiagnosticsCodeRow,
      @NonNull TextView settings2DiagnosticsCodeText,
      @NonNull TextView settings2DiagnosticsStatusText,
      @NonNull Button settings2SpeedTestButton, @NonNull TextView settings2SupportAppText,
      @NonNull LinearLayout settings2SupportChannels,
      @NonNull LinearLayout settings2SupportColumns,
      @NonNull LinearLayout settings2SupportDeviceCard,
      @NonNull FrameLayout settings2SupportDiagnosticsCard,
      @NonNull LinearLayout settings2SupportFixColumn,
      @NonNull TextView settings2SupportMacText, @NonNull TextView settings2SupportModelText,
      @NonNull ScrollView settings2SupportPanel, @NonNull LinearLayout settings2SupportPickOther,
      @NonNull LinearLayout settings2SupportPickReseller,
      @NonNull LinearLayout settings2SupportPickSite,
      @NonNull LinearLayout settings2SupportSpeedCard,
      @NonNull LinearLayout settings2SupportTalkColumn) {
    this.rootView = rootView;
    this.settings2DiagnosticsButton = settings2DiagnosticsButton;
    this.settings2DiagnosticsCodeRow = settings2DiagnosticsCodeRow;
    this.settings2DiagnosticsCodeText = settings2DiagnosticsCodeText;
    this.settings2DiagnosticsStatusText = settings2DiagnosticsStatusText;
    this.settings2SpeedTestButton = settings2SpeedTestButton;
    this.settings2SupportAppText = settings2SupportAppText;
    this.settings2SupportChannels = settings2SupportChannels;
    this.settings2SupportColumns = settings2SupportColumns;
    this.settings2SupportDeviceCard = settings2SupportDeviceCard;
    this.settings2SupportDiagnosticsCard = settings2SupportDiagnosticsCard;
    this.settings2SupportFixColumn = settings2SupportFixColumn;
    this.settings2SupportMacText = settings2SupportMacText;
    this.settings2SupportModelText = settings2SupportModelText;
    this.settings2SupportPanel = settings2SupportPanel;
    this.settings2SupportPickOther = settings2SupportPickOther;
    this.settings2SupportPickReseller = settings2SupportPickReseller;
    this.settings2SupportPickSite = settings2SupportPickSite;
    this.settings2SupportSpeedCard = settings2SupportSpeedCard;
    this.settings2SupportTalkColumn = settings2SupportTalkColumn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, because LayoutInflater would otherwise return the
    // parent rather than the panel root that bind needs.
    View root = inflater.inflate(R.layout.settings2_panel_support, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelSupportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each search so that, after a break, it still holds the id that failed;
      // for instance, a layout without settings2SupportPickSite breaks here with that id, after
      // the earlier views were all found.
      id = R.id.settings2DiagnosticsButton;
      Button settings2DiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
      if (settings2DiagnosticsButton == null) {
        break missingId;
      }

      id = R.id.settings2DiagnosticsCodeRow;
      LinearLayout settings2DiagnosticsCodeRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2DiagnosticsCodeRow == null) {
        break missingId;
      }

      id = R.id.settings2DiagnosticsCodeText;
      TextView settings2DiagnosticsCodeText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DiagnosticsCodeText == null) {
        break missingId;
      }

      id = R.id.settings2DiagnosticsStatusText;
      TextView settings2DiagnosticsStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settings2DiagnosticsStatusText == null) {
        break missingId;
      }

      id = R.id.settings2SpeedTestButton;
      Button settings2SpeedTestButton = ViewBindings.findChildViewById(rootView, id);
      if (settings2SpeedTestButton == null) {
        break missingId;
      }

      id = R.id.settings2SupportAppText;
      TextView settings2SupportAppText = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportAppText == null) {
        break missingId;
      }

      id = R.id.settings2SupportChannels;
      LinearLayout settings2SupportChannels = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportChannels == null) {
        break missingId;
      }

      id = R.id.settings2SupportColumns;
      LinearLayout settings2SupportColumns = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportColumns == null) {
        break missingId;
      }

      id = R.id.settings2SupportDeviceCard;
      LinearLayout settings2SupportDeviceCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportDeviceCard == null) {
        break missingId;
      }

      id = R.id.settings2SupportDiagnosticsCard;
      FrameLayout settings2SupportDiagnosticsCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportDiagnosticsCard == null) {
        break missingId;
      }

      id = R.id.settings2SupportFixColumn;
      LinearLayout settings2SupportFixColumn = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportFixColumn == null) {
        break missingId;
      }

      id = R.id.settings2SupportMacText;
      TextView settings2SupportMacText = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportMacText == null) {
        break missingId;
      }

      id = R.id.settings2SupportModelText;
      TextView settings2SupportModelText = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportModelText == null) {
        break missingId;
      }

      // id stays at the previous value during this cast; a non-ScrollView root throws
      // ClassCastException at this point, only after the first twelve ids have been found.
      ScrollView settings2SupportPanel = (ScrollView) rootView;

      id = R.id.settings2SupportPickOther;
      LinearLayout settings2SupportPickOther = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportPickOther == null) {
        break missingId;
      }

      id = R.id.settings2SupportPickReseller;
      LinearLayout settings2SupportPickReseller = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportPickReseller == null) {
        break missingId;
      }

      id = R.id.settings2SupportPickSite;
      LinearLayout settings2SupportPickSite = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportPickSite == null) {
        break missingId;
      }

      id = R.id.settings2SupportSpeedCard;
      LinearLayout settings2SupportSpeedCard = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportSpeedCard == null) {
        break missingId;
      }

      id = R.id.settings2SupportTalkColumn;
      LinearLayout settings2SupportTalkColumn = ViewBindings.findChildViewById(rootView, id);
      if (settings2SupportTalkColumn == null) {
        break missingId;
      }

      // Reached only when no check broke out. The root is cast once more for the rootView field.
      return new Settings2PanelSupportBinding((ScrollView) rootView, settings2DiagnosticsButton,
          settings2DiagnosticsCodeRow, settings2DiagnosticsCodeText,
          settings2DiagnosticsStatusText, settings2SpeedTestButton, settings2SupportAppText,
          settings2SupportChannels, settings2SupportColumns, settings2SupportDeviceCard,
          settings2SupportDiagnosticsCard, settings2SupportFixColumn, settings2SupportMacText,
          settings2SupportModelText, settings2SupportPanel, settings2SupportPickOther,
          settings2SupportPickReseller, settings2SupportPickSite, settings2SupportSpeedCard,
          settings2SupportTalkColumn);
    }
    // After a break, getResourceName turns the stored int id into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps the rule that no binding exists with a null field; callers either get a
    // complete binding or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
