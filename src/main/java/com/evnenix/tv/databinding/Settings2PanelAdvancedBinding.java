/*
 * Binds the settings2_panel_advanced view tree, whose root is a ScrollView, and holds references
 * to its rows and value TextViews. Most rows come as a LinearLayout paired with a TextView of the
 * same stem; the reset row has no value view. inflate builds the tree and passes it to bind, which
 * looks up each child by id in a fixed order, reuses the root itself as settings2AdvancedPanel,
 * and either builds the instance or throws naming the first id it could not find.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class Settings2PanelAdvancedBinding implements ViewBinding {
  /**
   * Same object as settings2AdvancedPanel: bind passes the one root view into both constructor
   * parameters.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Rows and values come in ten pairs: DeviceId2, DeviceId, HwVersion, ImageVersion, Language,
   * Model, Serial, Signature, Timezone and UserAgent. Each half of a pair has its own id and
   * lookup, so the layout must supply both.
   */
  @NonNull
  public final LinearLayout settings2AdvancedDeviceId2Row;

  /**
   * Value fields are plain TextViews; nothing in this class sets their text, so callers fill them
   * after bind.
   */
  @NonNull
  public final TextView settings2AdvancedDeviceId2Value;

  /**
   * Separate from the DeviceId2 pair above, with its own ids and lookups.
   */
  @NonNull
  public final LinearLayout settings2AdvancedDeviceIdRow;

  @NonNull
  public final TextView settings2AdvancedDeviceIdValue;

  @NonNull
  public final LinearLayout settings2AdvancedHwVersionRow;

  @NonNull
  public final TextView settings2AdvancedHwVersionValue;

  @NonNull
  public final LinearLayout settings2AdvancedImageVersionRow;

  @NonNull
  public final TextView settings2AdvancedImageVersionValue;

  @NonNull
  public final LinearLayout settings2AdvancedLanguageRow;

  @NonNull
  public final TextView settings2AdvancedLanguageValue;

  @NonNull
  public final LinearLayout settings2AdvancedModelRow;

  @NonNull
  public final TextView settings2AdvancedModelValue;

  /**
   * Not a separate view but the root ScrollView again, so it and getRoot return the same object.
   */
  @NonNull
  public final ScrollView settings2AdvancedPanel;

  /**
   * The one row with no matching value TextView.
   */
  @NonNull
  public final LinearLayout settings2AdvancedResetRow;

  @NonNull
  public final LinearLayout settings2AdvancedSerialRow;

  @NonNull
  public final TextView settings2AdvancedSerialValue;

  @NonNull
  public final LinearLayout settings2AdvancedSignatureRow;

  @NonNull
  public final TextView settings2AdvancedSignatureValue;

  @NonNull
  public final LinearLayout settings2AdvancedTimezoneRow;

  @NonNull
  public final TextView settings2AdvancedTimezoneValue;

  @NonNull
  public final LinearLayout settings2AdvancedUserAgentRow;

  @NonNull
  public final TextView settings2AdvancedUserAgentValue;

  /**
   * Takes the root plus all 22 bound views in field-declaration order; bind passes them by
   * position, so two same-typed arguments in swapped places would still compile.
   */
  private Settings2PanelAdvancedBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout settings2AdvancedDeviceId2Row,
      @NonNull TextView settings2AdvancedDeviceId2Value,
      @NonNull LinearLayout settings2AdvancedDeviceIdRow,
      @NonNull TextView settings2AdvancedDeviceIdValue,
      @NonNull LinearLayout settings2AdvancedHwVersionRow,
      @NonNull TextView settings2AdvancedHwVersionValue,
      @NonNull LinearLayout settings2AdvancedImageVersionRow,
      @NonNull TextView settings2AdvancedImageVersionValue,
      @NonNull LinearLayout settings2AdvancedLanguageRow,
      @NonNull TextView settings2AdvancedLanguageValue,
      @NonNull LinearLayout settings2AdvancedModelRow, @NonNull TextView settings2AdvancedModelValue,
      @NonNull ScrollView settings2AdvancedPanel,
      @NonNull LinearLayout settings2AdvancedResetRow,
      @NonNull LinearLayout settings2AdvancedSerialRow,
      @NonNull TextView settings2AdvancedSerialValue,
      @NonNull LinearLayout settings2AdvancedSignatureRow,
      @NonNull TextView settings2AdvancedSignatureValue,
      @NonNull LinearLayout settings2AdvancedTimezoneRow,
      @NonNull TextView settings2AdvancedTimezoneValue,
      @NonNull LinearLayout settings2AdvancedUserAgentRow,
      @NonNull TextView settings2AdvancedUserAgentValue) {
    // Stores each argument as given with no checks of its own, relying on bind having found every
    // view.
    this.rootView = rootView;
    this.settings2AdvancedDeviceId2Row = settings2AdvancedDeviceId2Row;
    this.settings2AdvancedDeviceId2Value = settings2AdvancedDeviceId2Value;
    this.settings2AdvancedDeviceIdRow = settings2AdvancedDeviceIdRow;
    this.settings2AdvancedDeviceIdValue = settings2AdvancedDeviceIdValue;
    this.settings2AdvancedHwVersionRow = settings2AdvancedHwVersionRow;
    this.settings2AdvancedHwVersionValue = settings2AdvancedHwVersionValue;
    this.settings2AdvancedImageVersionRow = settings2AdvancedImageVersionRow;
    this.settings2AdvancedImageVersionValue = settings2AdvancedImageVersionValue;
    this.settings2AdvancedLanguageRow = settings2AdvancedLanguageRow;
    this.settings2AdvancedLanguageValue = settings2AdvancedLanguageValue;
    this.settings2AdvancedModelRow = settings2AdvancedModelRow;
    this.settings2AdvancedModelValue = settings2AdvancedModelValue;
    this.settings2AdvancedPanel = settings2AdvancedPanel;
    this.settings2AdvancedResetRow = settings2AdvancedResetRow;
    this.settings2AdvancedSerialRow = settings2AdvancedSerialRow;
    this.settings2AdvancedSerialValue = settings2AdvancedSerialValue;
    this.settings2AdvancedSignatureRow = settings2AdvancedSignatureRow;
    this.settings2AdvancedSignatureValue = settings2AdvancedSignatureValue;
    this.settings2AdvancedTimezoneRow = settings2AdvancedTimezoneRow;
    this.settings2AdvancedTimezoneValue = settings2AdvancedTimezoneValue;
    this.settings2AdvancedUserAgentRow = settings2AdvancedUserAgentRow;
    this.settings2AdvancedUserAgentValue = settings2AdvancedUserAgentValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelAdvancedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelAdvancedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent shapes layout params only; the root is added below only when attachToParent is true,
    // which then needs a non-null parent, and bind runs after that add.
    View root = inflater.inflate(R.layout.settings2_panel_advanced, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelAdvancedBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow the field order with id stored before each, so the first absent view in that
    // order is the one reported: if the DeviceId2 row and the UserAgent value are both absent, the
    // message names the DeviceId2 row.
    missingId: {
      id = R.id.settings2AdvancedDeviceId2Row;
      // findChildViewById searches below rootView and returns null on no match; a view of the
      // wrong class at this id throws ClassCastException here instead of taking the missing-view
      // path.
      LinearLayout settings2AdvancedDeviceId2Row = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedDeviceId2Row == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedDeviceId2Value;
      TextView settings2AdvancedDeviceId2Value = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedDeviceId2Value == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedDeviceIdRow;
      LinearLayout settings2AdvancedDeviceIdRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedDeviceIdRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedDeviceIdValue;
      TextView settings2AdvancedDeviceIdValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedDeviceIdValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedHwVersionRow;
      LinearLayout settings2AdvancedHwVersionRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedHwVersionRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedHwVersionValue;
      TextView settings2AdvancedHwVersionValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedHwVersionValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedImageVersionRow;
      LinearLayout settings2AdvancedImageVersionRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedImageVersionRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedImageVersionValue;
      TextView settings2AdvancedImageVersionValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedImageVersionValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedLanguageRow;
      LinearLayout settings2AdvancedLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedLanguageRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedLanguageValue;
      TextView settings2AdvancedLanguageValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedLanguageValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedModelRow;
      LinearLayout settings2AdvancedModelRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedModelRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedModelValue;
      TextView settings2AdvancedModelValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedModelValue == null) {
        break missingId;
      }

      // The panel needs no lookup because it is the root, and findChildViewById searches only
      // below the root. id is not changed here, so a break at the next step reports the reset row,
      // not the panel. The cast also runs before the remaining lookups, so a root that is not a
      // ScrollView throws ClassCastException even if later views are missing.
      ScrollView settings2AdvancedPanel = (ScrollView) rootView;

      id = R.id.settings2AdvancedResetRow;
      LinearLayout settings2AdvancedResetRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedResetRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedSerialRow;
      LinearLayout settings2AdvancedSerialRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedSerialRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedSerialValue;
      TextView settings2AdvancedSerialValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedSerialValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedSignatureRow;
      LinearLayout settings2AdvancedSignatureRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedSignatureRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedSignatureValue;
      TextView settings2AdvancedSignatureValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedSignatureValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedTimezoneRow;
      LinearLayout settings2AdvancedTimezoneRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedTimezoneRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedTimezoneValue;
      TextView settings2AdvancedTimezoneValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedTimezoneValue == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedUserAgentRow;
      LinearLayout settings2AdvancedUserAgentRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedUserAgentRow == null) {
        break missingId;
      }

      id = R.id.settings2AdvancedUserAgentValue;
      // The last of 21 lookups; passing it means every looked-up view was found.
      TextView settings2AdvancedUserAgentValue = ViewBindings.findChildViewById(rootView, id);
      if (settings2AdvancedUserAgentValue == null) {
        break missingId;
      }

      // This second cast of the same root cannot fail once the one above passed.
      return new Settings2PanelAdvancedBinding((ScrollView) rootView,
          settings2AdvancedDeviceId2Row, settings2AdvancedDeviceId2Value,
          settings2AdvancedDeviceIdRow, settings2AdvancedDeviceIdValue,
          settings2AdvancedHwVersionRow, settings2AdvancedHwVersionValue,
          settings2AdvancedImageVersionRow, settings2AdvancedImageVersionValue,
          settings2AdvancedLanguageRow, settings2AdvancedLanguageValue,
          settings2AdvancedModelRow, settings2AdvancedModelValue, settings2AdvancedPanel,
          settings2AdvancedResetRow, settings2AdvancedSerialRow, settings2AdvancedSerialValue,
          settings2AdvancedSignatureRow, settings2AdvancedSignatureValue,
          settings2AdvancedTimezoneRow, settings2AdvancedTimezoneValue,
          settings2AdvancedUserAgentRow, settings2AdvancedUserAgentValue);
    }
    // If, for example, only the user agent value is absent, this gives
    // "com.evnenix.tv:id/settings2AdvancedUserAgentValue" and the exception message ends with it.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null: it returns a binding with all 22 fields set or ends here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
