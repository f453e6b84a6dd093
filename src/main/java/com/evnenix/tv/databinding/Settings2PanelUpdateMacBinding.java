/*
 * Gathers the views of the settings2_panel_update_mac layout into one object, so callers use typed
 * final fields instead of repeated id lookups. Both inflate overloads build the view tree and pass
 * its root to bind. bind finds nine child views by id, reuses the ScrollView root as the panel
 * field, and hands everything to the private constructor. Because the constructor is private, bind
 * is the only way to get an instance, and it either returns one with every field set or throws.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class Settings2PanelUpdateMacBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed only through getRoot; bind sets it to the same object as
   * settings2UpdateMacPanel.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView settings2CurrentMacText;

  @NonNull
  public final EditText settings2MacAddressEdit;

  @NonNull
  public final Button settings2UpdateMacActionButton;

  /**
   * Not found by id: bind casts the root view itself, so this field and getRoot return one object.
   */
  @NonNull
  public final ScrollView settings2UpdateMacPanel;

  @NonNull
  public final ImageView settings2UpdateMacQrImage;

  @NonNull
  public final LinearLayout settings2UpdateMacQrPanel;

  @NonNull
  public final ProgressBar settings2UpdateMacQrProgress;

  @NonNull
  public final TextView settings2UpdateMacQrStatusText;

  @NonNull
  public final TextView settings2UpdateMacQrTitleText;

  @NonNull
  public final TextView settings2UpdateMacStatusText;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is non-null.
   */
  private Settings2PanelUpdateMacBinding(@NonNull ScrollView rootView,
      @NonNull TextView settings2CurrentMacText, @NonNull EditText settings2MacAddressEdit,
      @NonNull Button settings2UpdateMacActionButton, @NonNull ScrollView settings2UpdateMacPanel,
      @NonNull ImageView settings2UpdateMacQrImage, @NonNull LinearLayout settings2UpdateMacQrPanel,
      @NonNull ProgressBar settings2UpdateMacQrProgress,
      @NonNull TextView settings2UpdateMacQrStatusText,
      @NonNull TextView settings2UpdateMacQrTitleText,
      @NonNull TextView settings2UpdateMacStatusText) {
    this.rootView = rootView;
    this.settings2CurrentMacText = settings2CurrentMacText;
    this.settings2MacAddressEdit = settings2MacAddressEdit;
    this.settings2UpdateMacActionButton = settings2UpdateMacActionButton;
    this.settings2UpdateMacPanel = settings2UpdateMacPanel;
    this.settings2UpdateMacQrImage = settings2UpdateMacQrImage;
    this.settings2UpdateMacQrPanel = settings2UpdateMacQrPanel;
    this.settings2UpdateMacQrProgress = settings2UpdateMacQrProgress;
    this.settings2UpdateMacQrStatusText = settings2UpdateMacQrStatusText;
    this.settings2UpdateMacQrTitleText = settings2UpdateMacQrTitleText;
    this.settings2UpdateMacStatusText = settings2UpdateMacStatusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelUpdateMacBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelUpdateMacBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for the root from the parent
    // without adding it. inflate then returns the layout root rather than the parent, which is
    // what bind must receive.
    View root = inflater.inflate(R.layout.settings2_panel_update_mac, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in a fixed order and stops at the first one not found. If both the QR image and the
   * status text were absent, the exception names only the QR image.
   */
  @NonNull
  public static Settings2PanelUpdateMacBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id in "id".
    int id;
    missingId: {
      id = R.id.settings2CurrentMacText;
      // If a view with this id exists but is not a TextView, the assignment throws
      // ClassCastException instead of reaching the break.
      TextView settings2CurrentMacText = ViewBindings.findChildViewById(rootView, id);
      if (settings2CurrentMacText == null) {
        break missingId;
      }

      id = R.id.settings2MacAddressEdit;
      EditText settings2MacAddressEdit = ViewBindings.findChildViewById(rootView, id);
      if (settings2MacAddressEdit == null) {
        break missingId;
      }

      id = R.id.settings2UpdateMacActionButton;
      Button settings2UpdateMacActionButton = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacActionButton == null) {
        break missingId;
      }

      // The root serves as the panel, cast without any lookup. A root that is not a ScrollView
      // fails here with ClassCastException, but only after the three lookups above have succeeded.
      ScrollView settings2UpdateMacPanel = (ScrollView) rootView;

      id = R.id.settings2UpdateMacQrImage;
      ImageView settings2UpdateMacQrImage = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacQrImage == null) {
        break missingId;
      }

      id = R.id.settings2UpdateMacQrPanel;
      LinearLayout settings2UpdateMacQrPanel = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacQrPanel == null) {
        break missingId;
      }

      id = R.id.settings2UpdateMacQrProgress;
      ProgressBar settings2UpdateMacQrProgress = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacQrProgress == null) {
        break missingId;
      }

      id = R.id.settings2UpdateMacQrStatusText;
      TextView settings2UpdateMacQrStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacQrStatusText == null) {
        break missingId;
      }

      id = R.id.settings2UpdateMacQrTitleText;
      TextView settings2UpdateMacQrTitleText = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacQrTitleText == null) {
        break missingId;
      }

      id = R.id.settings2UpdateMacStatusText;
      TextView settings2UpdateMacStatusText = ViewBindings.findChildViewById(rootView, id);
      if (settings2UpdateMacStatusText == null) {
        break missingId;
      }

      return new Settings2PanelUpdateMacBinding((ScrollView) rootView, settings2CurrentMacText,
          settings2MacAddressEdit, settings2UpdateMacActionButton, settings2UpdateMacPanel,
          settings2UpdateMacQrImage, settings2UpdateMacQrPanel, settings2UpdateMacQrProgress,
          settings2UpdateMacQrStatusText, settings2UpdateMacQrTitleText,
          settings2UpdateMacStatusText);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, so the message
    // names the missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller gets this exception and never a partly built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
