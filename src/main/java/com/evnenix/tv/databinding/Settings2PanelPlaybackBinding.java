/*
 * Inflates the settings2_panel_playback layout, or wraps an already inflated one, and turns its
 * child views into typed, final fields so callers can reach the playback panel's rows, switches,
 * explainer texts and icon without their own id lookups. Both inflate overloads end in bind. bind
 * looks up every required id in a fixed order and throws NullPointerException naming the first one
 * it cannot find, so a half-filled binding is never returned. The root is not looked up but cast,
 * so it must itself be a ScrollView. Once built, an instance only holds references and keeps no
 * other state.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evnenix.tv.R;

/**
 * Instances are made only through bind, so every public field points at a view that existed under
 * the root at bind time; views added or replaced later are not picked up.
 */
public final class Settings2PanelPlaybackBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Rows and switches are separate fields and bind checks each on its own: finding a row does not
   * stand in for finding the switch with the matching name.
   */
  @NonNull
  public final LinearLayout settings2PlaybackAutoHideControlsRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackAutoHideControlsSwitch;

  @NonNull
  public final LinearLayout settings2PlaybackAutoNextRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackAutoNextSwitch;

  @NonNull
  public final LinearLayout settings2PlaybackClockRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackClockSwitch;

  @NonNull
  public final LinearLayout settings2PlaybackColumns;

  @NonNull
  public final LinearLayout settings2PlaybackDataSaverRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackDataSaverSwitch;

  @NonNull
  public final TextView settings2PlaybackExplainBody;

  @NonNull
  public final ImageView settings2PlaybackExplainIcon;

  @NonNull
  public final TextView settings2PlaybackExplainState;

  @NonNull
  public final TextView settings2PlaybackExplainTitle;

  @NonNull
  public final LinearLayout settings2PlaybackExplainer;

  @NonNull
  public final LinearLayout settings2PlaybackList;

  @NonNull
  public final LinearLayout settings2PlaybackLowSpeedRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackLowSpeedSwitch;

  /**
   * This is the root ScrollView itself, not a child found by id.
   */
  @NonNull
  public final ScrollView settings2PlaybackPanel;

  @NonNull
  public final LinearLayout settings2PlaybackResumePromptRow;

  @NonNull
  public final SwitchMaterial settings2PlaybackResumePromptSwitch;

  private Settings2PanelPlaybackBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout settings2PlaybackAutoHideControlsRow,
      @NonNull SwitchMaterial settings2PlaybackAutoHideControlsSwitch,
      @NonNull LinearLayout settings2PlaybackAutoNextRow,
      @NonNull SwitchMaterial settings2PlaybackAutoNextSwitch,
      @NonNull LinearLayout settings2PlaybackClockRow,
      @NonNull SwitchMaterial settings2PlaybackClockSwitch,
      @NonNull LinearLayout settings2PlaybackColumns,
      @NonNull LinearLayout settings2PlaybackDataSaverRow,
      @NonNull SwitchMaterial settings2PlaybackDataSaverSwitch,
      @NonNull TextView settings2PlaybackExplainBody, @NonNull ImageView settings2PlaybackExplainIcon,
      @NonNull TextView settings2PlaybackExplainState,
      @NonNull TextView settings2PlaybackExplainTitle,
      @NonNull LinearLayout settings2PlaybackExplainer,
      @NonNull LinearLayout settings2PlaybackList,
      @NonNull LinearLayout settings2PlaybackLowSpeedRow,
      @NonNull SwitchMaterial settings2PlaybackLowSpeedSwitch,
      @NonNull ScrollView settings2PlaybackPanel,
      @NonNull LinearLayout settings2PlaybackResumePromptRow,
      @NonNull SwitchMaterial settings2PlaybackResumePromptSwitch) {
    this.rootView = rootView;
    this.settings2PlaybackAutoHideControlsRow = settings2PlaybackAutoHideControlsRow;
    this.settings2PlaybackAutoHideControlsSwitch = settings2PlaybackAutoHideControlsSwitch;
    this.settings2PlaybackAutoNextRow = settings2PlaybackAutoNextRow;
    this.settings2PlaybackAutoNextSwitch = settings2PlaybackAutoNextSwitch;
    this.settings2PlaybackClockRow = settings2PlaybackClockRow;
    this.settings2PlaybackClockSwitch = settings2PlaybackClockSwitch;
    this.settings2PlaybackColumns = settings2PlaybackColumns;
    this.settings2PlaybackDataSaverRow = settings2PlaybackDataSaverRow;
    this.settings2PlaybackDataSaverSwitch = settings2PlaybackDataSaverSwitch;
    this.settings2PlaybackExplainBody = settings2PlaybackExplainBody;
    this.settings2PlaybackExplainIcon = settings2PlaybackExplainIcon;
    this.settings2PlaybackExplainState = settings2PlaybackExplainState;
    this.settings2PlaybackExplainTitle = settings2PlaybackExplainTitle;
    this.settings2PlaybackExplainer = settings2PlaybackExplainer;
    this.settings2PlaybackList = settings2PlaybackList;
    this.settings2PlaybackLowSpeedRow = settings2PlaybackLowSpeedRow;
    this.settings2PlaybackLowSpeedSwitch = settings2PlaybackLowSpeedSwitch;
    this.settings2PlaybackPanel = settings2PlaybackPanel;
    this.settings2PlaybackResumePromptRow = settings2PlaybackResumePromptRow;
    this.settings2PlaybackResumePromptSwitch = settings2PlaybackResumePromptSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static Settings2PanelPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Settings2PanelPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it; attachToParent is
    // always false here because inflate with true would return the parent instead of the inflated
    // root, and bind needs the root.
    View root = inflater.inflate(R.layout.settings2_panel_playback, parent, false);
    // When this is true the parent must be non-null, since addView is called on it directly. The
    // view is added before bind runs, so a missing id throws after the view is already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Settings2PanelPlaybackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each step writes id before its lookup, so a failed check leaves that id behind; for
      // example, if the AutoNext row is found but R.id.settings2PlaybackAutoNextSwitch is not, the
      // loop breaks with that switch id and the message names it.
      id = R.id.settings2PlaybackAutoHideControlsRow;
      LinearLayout settings2PlaybackAutoHideControlsRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoHideControlsRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackAutoHideControlsSwitch;
      SwitchMaterial settings2PlaybackAutoHideControlsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoHideControlsSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackAutoNextRow;
      LinearLayout settings2PlaybackAutoNextRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoNextRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackAutoNextSwitch;
      SwitchMaterial settings2PlaybackAutoNextSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackAutoNextSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackClockRow;
      LinearLayout settings2PlaybackClockRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackClockRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackClockSwitch;
      SwitchMaterial settings2PlaybackClockSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackClockSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackColumns;
      LinearLayout settings2PlaybackColumns = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackColumns == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackDataSaverRow;
      LinearLayout settings2PlaybackDataSaverRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackDataSaverRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackDataSaverSwitch;
      SwitchMaterial settings2PlaybackDataSaverSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackDataSaverSwitch == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackExplainBody;
      TextView settings2PlaybackExplainBody = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackExplainBody == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackExplainIcon;
      ImageView settings2PlaybackExplainIcon = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackExplainIcon == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackExplainState;
      TextView settings2PlaybackExplainState = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackExplainState == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackExplainTitle;
      TextView settings2PlaybackExplainTitle = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackExplainTitle == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackExplainer;
      LinearLayout settings2PlaybackExplainer = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackExplainer == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackList;
      LinearLayout settings2PlaybackList = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackList == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackLowSpeedRow;
      LinearLayout settings2PlaybackLowSpeedRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackLowSpeedRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackLowSpeedSwitch;
      SwitchMaterial settings2PlaybackLowSpeedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackLowSpeedSwitch == null) {
        break missingId;
      }

      // The root is cast rather than searched for, and id is not updated. A root that is not a
      // ScrollView therefore fails with ClassCastException, not the missing-view message. Missing
      // views checked earlier are reported before this cast is reached.
      ScrollView settings2PlaybackPanel = (ScrollView) rootView;

      id = R.id.settings2PlaybackResumePromptRow;
      LinearLayout settings2PlaybackResumePromptRow = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackResumePromptRow == null) {
        break missingId;
      }

      id = R.id.settings2PlaybackResumePromptSwitch;
      SwitchMaterial settings2PlaybackResumePromptSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settings2PlaybackResumePromptSwitch == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so getRoot and settings2PlaybackPanel return
      // the same instance.
      return new Settings2PanelPlaybackBinding((ScrollView) rootView,
          settings2PlaybackAutoHideControlsRow, settings2PlaybackAutoHideControlsSwitch,
          settings2PlaybackAutoNextRow, settings2PlaybackAutoNextSwitch,
          settings2PlaybackClockRow, settings2PlaybackClockSwitch, settings2PlaybackColumns,
          settings2PlaybackDataSaverRow, settings2PlaybackDataSaverSwitch,
          settings2PlaybackExplainBody, settings2PlaybackExplainIcon, settings2PlaybackExplainState,
          settings2PlaybackExplainTitle, settings2PlaybackExplainer, settings2PlaybackList,
          settings2PlaybackLowSpeedRow, settings2PlaybackLowSpeedSwitch, settings2PlaybackPanel,
          settings2PlaybackResumePromptRow, settings2PlaybackResumePromptSwitch);
    }
    // Reached only after a break. getResourceName turns the numeric id into its package:type/entry
    // name so the message shows a readable id.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws instead of returning null, so a caller that gets a binding back can use
    // any field without checking it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
