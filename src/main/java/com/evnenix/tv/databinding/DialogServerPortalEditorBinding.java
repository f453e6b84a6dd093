/*
 * Gives typed, ready-made references to the views of the dialog_server_portal_editor layout, so
 * dialog code can reach its fields, spinners, switches, keypad rows, QR panel and buttons without
 * repeated lookups. The usual path is inflate, which builds the view tree from the layout resource
 * and hands its root to bind. bind can also be called on a tree that is already inflated. bind
 * looks up each ID one by one and stops at the first one it cannot find, throwing a
 * NullPointerException that names it. Only when every lookup succeeds does it call the private
 * constructor, so each public field of a returned instance holds a real view.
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * Instances never change after creation: every field is final and is set once in the private
 * constructor, and only bind calls that constructor. inflate and bind are therefore the only ways
 * to get an instance. getRoot satisfies the ViewBinding contract by returning the top of the bound
 * tree.
 */
public final class DialogServerPortalEditorBinding implements ViewBinding {
  /**
   * This is the same object that was passed to bind, narrowed to LinearLayout by the cast at the
   * end of bind. Unlike the other fields it is private and is reachable only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The Advanced fields come in pairs: an input view plus the LinearLayout row found under its own
   * ID. The binding records no link between an edit and its row. Code that shows, hides or styles
   * a row must therefore act on the row field itself, not on the EditText.
   */
  @NonNull
  public final EditText serverPortalDialogAdvancedDeviceId2Edit;

  @NonNull
  public final LinearLayout serverPortalDialogAdvancedDeviceId2Row;

  @NonNull
  public final EditText serverPortalDialogAdvancedDeviceIdEdit;

  @NonNull
  public final LinearLayout serverPortalDialogAdvancedDeviceIdRow;

  /**
   * This container is found under its own ID, separate from the rows above. Its relation to those
   * rows is set by the layout, not by this class.
   */
  @NonNull
  public final LinearLayout serverPortalDialogAdvancedGroup;

  @NonNull
  public final Spinner serverPortalDialogAdvancedModelSpinner;

  @NonNull
  public final EditText serverPortalDialogAdvancedSerialEdit;

  @NonNull
  public final LinearLayout serverPortalDialogAdvancedSerialRow;

  @NonNull
  public final EditText serverPortalDialogAdvancedSignatureEdit;

  @NonNull
  public final LinearLayout serverPortalDialogAdvancedSignatureRow;

  /**
   * Declared as a plain TextView even though its name suggests a control. Any click handling is
   * attached by the code that uses this binding.
   */
  @NonNull
  public final TextView serverPortalDialogAdvancedToggle;

  @NonNull
  public final TextView serverPortalDialogBodyText;

  @NonNull
  public final LinearLayout serverPortalDialogButtonRow;

  @NonNull
  public final Button serverPortalDialogCancelButton;

  @NonNull
  public final Button serverPortalDialogConnectButton;

  /**
   * This row and the button row below are looked up like any other view. A layout that leaves
   * either one out makes bind throw, even if no caller ever touches the field.
   */
  @NonNull
  public final LinearLayout serverPortalDialogContentRow;

  /**
   * This field is the platform Switch, while the login switch below is SwitchCompat. Each field
   * type has to match the class the layout actually creates for that ID. If the two drifted apart,
   * the failure would be a ClassCastException at the assignment in bind, not the
   * NullPointerException used for missing IDs.
   */
  @NonNull
  public final Switch serverPortalDialogDefaultCheck;

  @NonNull
  public final Button serverPortalDialogDeleteButton;

  @NonNull
  public final Button serverPortalDialogDisconnectButton;

  @NonNull
  public final EditText serverPortalDialogEpgEdit;

  @NonNull
  public final LinearLayout serverPortalDialogEpgGroup;

  @NonNull
  public final EditText serverPortalDialogEpgOffsetEdit;

  @NonNull
  public final LinearLayout serverPortalDialogEpgOffsetGroup;

  @NonNull
  public final LinearLayout serverPortalDialogFormatGroup;

  @NonNull
  public final Spinner serverPortalDialogFormatSpinner;

  @NonNull
  public final LinearLayout serverPortalDialogKindGroup;

  @NonNull
  public final Spinner serverPortalDialogKindSpinner;

  /**
   * This is the androidx SwitchCompat, unlike the platform Switch used for the default check. The
   * two are separate view classes, so code that treats both switches alike must go through a
   * shared supertype.
   */
  @NonNull
  public final SwitchCompat serverPortalDialogLoginSwitch;

  @NonNull
  public final EditText serverPortalDialogMacEdit;

  @NonNull
  public final LinearLayout serverPortalDialogMacGroup;

  /**
   * The MAC keypad container and its two rows are each bound under their own ID. Code that fills
   * or walks the keypad can use the row fields directly instead of searching the container's
   * children.
   */
  @NonNull
  public final LinearLayout serverPortalDialogMacKeypad;

  @NonNull
  public final LinearLayout serverPortalDialogMacKeypadRow1;

  @NonNull
  public final LinearLayout serverPortalDialogMacKeypadRow2;

  @NonNull
  public final EditText serverPortalDialogNameEdit;

  @NonNull
  public final LinearLayout serverPortalDialogNameGroup;

  @NonNull
  public final EditText serverPortalDialogPassEdit;

  @NonNull
  public final LinearLayout serverPortalDialogPassGroup;

  @NonNull
  public final TextView serverPortalDialogPassToggle;

  /**
   * These QR fields are all bound eagerly together with the form fields. Whether the panel is
   * visible, or filled with content, depends entirely on the code that uses this binding.
   */
  @NonNull
  public final ImageView serverPortalDialogQrImage;

  @NonNull
  public final TextView serverPortalDialogQrLinkText;

  @NonNull
  public final LinearLayout serverPortalDialogQrPanel;

  @NonNull
  public final ProgressBar serverPortalDialogQrProgress;

  @NonNull
  public final TextView serverPortalDialogQrStatusText;

  @NonNull
  public final TextView serverPortalDialogQrTimerText;

  @NonNull
  public final TextView serverPortalDialogQrTitleText;

  @NonNull
  public final Button serverPortalDialogSaveButton;

  /**
   * The scroll container is bound like any other view. Code that needs to scroll a focused field
   * into view can reach it here without searching the tree.
   */
  @NonNull
  public final ScrollView serverPortalDialogScroll;

  /**
   * Five text keypad rows are bound under five distinct IDs. Adding a sixth row means adding a
   * field, a constructor parameter, an assignment, a lookup block in bind and an argument in the
   * constructor call, each in the same position.
   */
  @NonNull
  public final LinearLayout serverPortalDialogTextKeypad;

  @NonNull
  public final LinearLayout serverPortalDialogTextKeypadRow1;

  @NonNull
  public final LinearLayout serverPortalDialogTextKeypadRow2;

  @NonNull
  public final LinearLayout serverPortalDialogTextKeypadRow3;

  @NonNull
  public final LinearLayout serverPortalDialogTextKeypadRow4;

  @NonNull
  public final LinearLayout serverPortalDialogTextKeypadRow5;

  @NonNull
  public final EditText serverPortalDialogUrlEdit;

  @NonNull
  public final LinearLayout serverPortalDialogUrlGroup;

  @NonNull
  public final EditText serverPortalDialogUserEdit;

  @NonNull
  public final LinearLayout serverPortalDialogUserGroup;

  /**
   * The parameter order must match the argument order in the call at the end of bind exactly. Many
   * parameters share a type, such as EditText and LinearLayout, so swapping two of them would
   * still compile but would bind the wrong views to the fields.
   */
  private DialogServerPortalEditorBinding(@NonNull LinearLayout rootView,
      @NonNull EditText serverPortalDialogAdvancedDeviceId2Edit,
      @NonNull LinearLayout serverPortalDialogAdvancedDeviceId2Row,
      @NonNull EditText serverPortalDialogAdvancedDeviceIdEdit,
      @NonNull LinearLayout serverPortalDialogAdvancedDeviceIdRow,
      @NonNull LinearLayout serverPortalDialogAdvancedGroup,
      @NonNull Spinner serverPortalDialogAdvancedModelSpinner,
      @NonNull EditText serverPortalDialogAdvancedSerialEdit,
      @NonNull LinearLayout serverPortalDialogAdvancedSerialRow,
      @NonNull EditText serverPortalDialogAdvancedSignatureEdit,
      @NonNull LinearLayout serverPortalDialogAdvancedSignatureRow,
      @NonNull TextView serverPortalDialogAdvancedToggle, @NonNull TextView serverPortalDialogBodyText,
      @NonNull LinearLayout serverPortalDialogButtonRow,
      @NonNull Button serverPortalDialogCancelButton,
      @NonNull Button serverPortalDialogConnectButton,
      @NonNull LinearLayout serverPortalDialogContentRow,
      @NonNull Switch serverPortalDialogDefaultCheck, @NonNull Button serverPortalDialogDeleteButton,
      @NonNull Button serverPortalDialogDisconnectButton, @NonNull EditText serverPortalDialogEpgEdit,
      @NonNull LinearLayout serverPortalDialogEpgGroup,
      @NonNull EditText serverPortalDialogEpgOffsetEdit,
      @NonNull LinearLayout serverPortalDialogEpgOffsetGroup,
      @NonNull LinearLayout serverPortalDialogFormatGroup,
      @NonNull Spinner serverPortalDialogFormatSpinner,
      @NonNull LinearLayout serverPortalDialogKindGroup, @NonNull Spinner serverPortalDialogKindSpinner,
      @NonNull SwitchCompat serverPortalDialogLoginSwitch, @NonNull EditText serverPortalDialogMacEdit,
      @NonNull LinearLayout serverPortalDialogMacGroup,
      @NonNull LinearLayout serverPortalDialogMacKeypad,
      @NonNull LinearLayout serverPortalDialogMacKeypadRow1,
      @NonNull LinearLayout serverPortalDialogMacKeypadRow2,
      @NonNull EditText serverPortalDialogNameEdit, @NonNull LinearLayout serverPortalDialogNameGroup,
      @NonNull EditText serverPortalDialogPassEdit, @NonNull LinearLayout serverPortalDialogPassGroup,
      @NonNull TextView serverPortalDialogPassToggle, @NonNull ImageView serverPortalDialogQrImage,
      @NonNull TextView serverPortalDialogQrLinkText,
      @NonNull LinearLayout serverPortalDialogQrPanel,
      @NonNull ProgressBar serverPortalDialogQrProgress,
      @NonNull TextView serverPortalDialogQrStatusText,
      @NonNull TextView serverPortalDialogQrTimerText,
      @NonNull TextView serverPortalDialogQrTitleText, @NonNull Button serverPortalDialogSaveButton,
      @NonNull ScrollView serverPortalDialogScroll,
      @NonNull LinearLayout serverPortalDialogTextKeypad,
      @NonNull LinearLayout serverPortalDialogTextKeypadRow1,
      @NonNull LinearLayout serverPortalDialogTextKeypadRow2,
      @NonNull LinearLayout serverPortalDialogTextKeypadRow3,
      @NonNull LinearLayout serverPortalDialogTextKeypadRow4,
      @NonNull LinearLayout serverPortalDialogTextKeypadRow5,
      @NonNull EditText serverPortalDialogUrlEdit, @NonNull LinearLayout serverPortalDialogUrlGroup,
      @NonNull EditText serverPortalDialogUserEdit, @NonNull LinearLayout serverPortalDialogUserGroup) {
    // No null checks are needed here. The non-null guarantee comes from bind, which has already
    // checked every lookup before calling this constructor.
    this.rootView = rootView;
    this.serverPortalDialogAdvancedDeviceId2Edit = serverPortalDialogAdvancedDeviceId2Edit;
    this.serverPortalDialogAdvancedDeviceId2Row = serverPortalDialogAdvancedDeviceId2Row;
    this.serverPortalDialogAdvancedDeviceIdEdit = serverPortalDialogAdvancedDeviceIdEdit;
    this.serverPortalDialogAdvancedDeviceIdRow = serverPortalDialogAdvancedDeviceIdRow;
    this.serverPortalDialogAdvancedGroup = serverPortalDialogAdvancedGroup;
    this.serverPortalDialogAdvancedModelSpinner = serverPortalDialogAdvancedModelSpinner;
    this.serverPortalDialogAdvancedSerialEdit = serverPortalDialogAdvancedSerialEdit;
    this.serverPortalDialogAdvancedSerialRow = serverPortalDialogAdvancedSerialRow;
    this.serverPortalDialogAdvancedSignatureEdit = serverPortalDialogAdvancedSignatureEdit;
    this.serverPortalDialogAdvancedSignatureRow = serverPortalDialogAdvancedSignatureRow;
    this.serverPortalDialogAdvancedToggle = serverPortalDialogAdvancedToggle;
    this.serverPortalDialogBodyText = serverPortalDialogBodyText;
    this.serverPortalDialogButtonRow = serverPortalDialogButtonRow;
    this.serverPortalDialogCancelButton = serverPortalDialogCancelButton;
    this.serverPortalDialogConnectButton = serverPortalDialogConnectButton;
    this.serverPortalDialogContentRow = serverPortalDialogContentRow;
    this.serverPortalDialogDefaultCheck = serverPortalDialogDefaultCheck;
    this.serverPortalDialogDeleteButton = serverPortalDialogDeleteButton;
    this.serverPortalDialogDisconnectButton = serverPortalDialogDisconnectButton;
    this.serverPortalDialogEpgEdit = serverPortalDialogEpgEdit;
    this.serverPortalDialogEpgGroup = serverPortalDialogEpgGroup;
    this.serverPortalDialogEpgOffsetEdit = serverPortalDialogEpgOffsetEdit;
    this.serverPortalDialogEpgOffsetGroup = serverPortalDialogEpgOffsetGroup;
    this.serverPortalDialogFormatGroup = serverPortalDialogFormatGroup;
    this.serverPortalDialogFormatSpinner = serverPortalDialogFormatSpinner;
    this.serverPortalDialogKindGroup = serverPortalDialogKindGroup;
    this.serverPortalDialogKindSpinner = serverPortalDialogKindSpinner;
    this.serverPortalDialogLoginSwitch = serverPortalDialogLoginSwitch;
    this.serverPortalDialogMacEdit = serverPortalDialogMacEdit;
    this.serverPortalDialogMacGroup = serverPortalDialogMacGroup;
    this.serverPortalDialogMacKeypad = serverPortalDialogMacKeypad;
    this.serverPortalDialogMacKeypadRow1 = serverPortalDialogMacKeypadRow1;
    this.serverPortalDialogMacKeypadRow2 = serverPortalDialogMacKeypadRow2;
    this.serverPortalDialogNameEdit = serverPortalDialogNameEdit;
    this.serverPortalDialogNameGroup = serverPortalDialogNameGroup;
    this.serverPortalDialogPassEdit = serverPortalDialogPassEdit;
    this.serverPortalDialogPassGroup = serverPortalDialogPassGroup;
    this.serverPortalDialogPassToggle = serverPortalDialogPassToggle;
    this.serverPortalDialogQrImage = serverPortalDialogQrImage;
    this.serverPortalDialogQrLinkText = serverPortalDialogQrLinkText;
    this.serverPortalDialogQrPanel = serverPortalDialogQrPanel;
    this.serverPortalDialogQrProgress = serverPortalDialogQrProgress;
    this.serverPortalDialogQrStatusText = serverPortalDialogQrStatusText;
    this.serverPortalDialogQrTimerText = serverPortalDialogQrTimerText;
    this.serverPortalDialogQrTitleText = serverPortalDialogQrTitleText;
    this.serverPortalDialogSaveButton = serverPortalDialogSaveButton;
    this.serverPortalDialogScroll = serverPortalDialogScroll;
    this.serverPortalDialogTextKeypad = serverPortalDialogTextKeypad;
    this.serverPortalDialogTextKeypadRow1 = serverPortalDialogTextKeypadRow1;
    this.serverPortalDialogTextKeypadRow2 = serverPortalDialogTextKeypadRow2;
    this.serverPortalDialogTextKeypadRow3 = serverPortalDialogTextKeypadRow3;
    this.serverPortalDialogTextKeypadRow4 = serverPortalDialogTextKeypadRow4;
    this.serverPortalDialogTextKeypadRow5 = serverPortalDialogTextKeypadRow5;
    this.serverPortalDialogUrlEdit = serverPortalDialogUrlEdit;
    this.serverPortalDialogUrlGroup = serverPortalDialogUrlGroup;
    this.serverPortalDialogUserEdit = serverPortalDialogUserEdit;
    this.serverPortalDialogUserGroup = serverPortalDialogUserGroup;
  }

  /**
   * The return type is narrowed from View to LinearLayout. Callers that need LinearLayout methods
   * on the root can then use them without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This returns the root stored at construction, so repeated calls return the same object.
    return rootView;
  }

  /**
   * The inflater gets no parent here, so the result is detached from any view hierarchy. By
   * LayoutInflater's rules, the layout_ attributes on the layout's root element have no parent to
   * build layout parameters against. The caller is then responsible for placing the returned root,
   * for example as a dialog's content.
   */
  @NonNull
  public static DialogServerPortalEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // This delegates to the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies layout parameters for the inflated root, and
   * attachToParent then decides whether the root is added to it. If attachToParent is true, parent
   * must not be null, because parent.addView is called on it directly.
   */
  @NonNull
  public static DialogServerPortalEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed for attachment. LayoutInflater would otherwise return the parent, not
    // the inflated root, and bind needs the layout's own root.
    View root = inflater.inflate(R.layout.dialog_server_portal_editor, parent, false);
    // Attaching by hand here keeps the returned root equal to the layout root while still honoring
    // attachToParent. With attachToParent true and a null parent, this call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment. If a lookup fails, the exception propagates out of inflate
    // with the root already added to the parent.
    return bind(root);
  }

  /**
   * The precondition is that rootView is a LinearLayout holding every ID below among its
   * descendants. A missing ID throws a NullPointerException during the lookups. A root of another
   * type passes every lookup and then fails with a ClassCastException at the final cast.
   */
  @NonNull
  public static DialogServerPortalEditorBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so its value survives a break. It always holds the
    // ID of the most recent lookup, which after a break is the one that came back null.
    int id;
    // The labeled block turns each failed lookup into a jump past the return statement to the
    // throw below. Lookups run in field order, and only the first missing ID is reported. For
    // example, if both serverPortalDialogQrImage and serverPortalDialogUserEdit are absent, the
    // message names only serverPortalDialogQrImage.
    missingId: {
      id = R.id.serverPortalDialogAdvancedDeviceId2Edit;
      // ViewBindings.findChildViewById searches the root's children and their descendants,
      // returning the first match in child order. An ID placed on rootView itself is therefore not
      // matched, and a duplicated ID binds whichever copy comes first. The result is cast to the
      // local variable's type, so a view of the wrong class fails here with a ClassCastException.
      EditText serverPortalDialogAdvancedDeviceId2Edit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedDeviceId2Edit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedDeviceId2Row;
      LinearLayout serverPortalDialogAdvancedDeviceId2Row = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedDeviceId2Row == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedDeviceIdEdit;
      EditText serverPortalDialogAdvancedDeviceIdEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedDeviceIdEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedDeviceIdRow;
      LinearLayout serverPortalDialogAdvancedDeviceIdRow = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedDeviceIdRow == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedGroup;
      LinearLayout serverPortalDialogAdvancedGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedModelSpinner;
      Spinner serverPortalDialogAdvancedModelSpinner = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedModelSpinner == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedSerialEdit;
      EditText serverPortalDialogAdvancedSerialEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedSerialEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedSerialRow;
      LinearLayout serverPortalDialogAdvancedSerialRow = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedSerialRow == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedSignatureEdit;
      EditText serverPortalDialogAdvancedSignatureEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedSignatureEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedSignatureRow;
      LinearLayout serverPortalDialogAdvancedSignatureRow = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedSignatureRow == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogAdvancedToggle;
      TextView serverPortalDialogAdvancedToggle = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogAdvancedToggle == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogBodyText;
      TextView serverPortalDialogBodyText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogBodyText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogButtonRow;
      LinearLayout serverPortalDialogButtonRow = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogButtonRow == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogCancelButton;
      Button serverPortalDialogCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogCancelButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogConnectButton;
      Button serverPortalDialogConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogConnectButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogContentRow;
      LinearLayout serverPortalDialogContentRow = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogContentRow == null) {
        break missingId;
      }

      // This lookup expects the platform Switch class. A layout change to SwitchCompat would pass
      // the null check and fail at this assignment instead.
      id = R.id.serverPortalDialogDefaultCheck;
      Switch serverPortalDialogDefaultCheck = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogDefaultCheck == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogDeleteButton;
      Button serverPortalDialogDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogDeleteButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogDisconnectButton;
      Button serverPortalDialogDisconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogDisconnectButton == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogEpgEdit;
      EditText serverPortalDialogEpgEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogEpgEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogEpgGroup;
      LinearLayout serverPortalDialogEpgGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogEpgGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogEpgOffsetEdit;
      EditText serverPortalDialogEpgOffsetEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogEpgOffsetEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogEpgOffsetGroup;
      LinearLayout serverPortalDialogEpgOffsetGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogEpgOffsetGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogFormatGroup;
      LinearLayout serverPortalDialogFormatGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogFormatGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogFormatSpinner;
      Spinner serverPortalDialogFormatSpinner = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogFormatSpinner == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogKindGroup;
      LinearLayout serverPortalDialogKindGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogKindGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogKindSpinner;
      Spinner serverPortalDialogKindSpinner = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogKindSpinner == null) {
        break missingId;
      }

      // This lookup expects androidx SwitchCompat. A layout element of a different switch class
      // would fail at the assignment, before the null check is reached.
      id = R.id.serverPortalDialogLoginSwitch;
      SwitchCompat serverPortalDialogLoginSwitch = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogLoginSwitch == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacEdit;
      EditText serverPortalDialogMacEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacGroup;
      LinearLayout serverPortalDialogMacGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacKeypad;
      LinearLayout serverPortalDialogMacKeypad = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacKeypad == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacKeypadRow1;
      LinearLayout serverPortalDialogMacKeypadRow1 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacKeypadRow1 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogMacKeypadRow2;
      LinearLayout serverPortalDialogMacKeypadRow2 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogMacKeypadRow2 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogNameEdit;
      EditText serverPortalDialogNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogNameEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogNameGroup;
      LinearLayout serverPortalDialogNameGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogNameGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogPassEdit;
      EditText serverPortalDialogPassEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogPassEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogPassGroup;
      LinearLayout serverPortalDialogPassGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogPassGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogPassToggle;
      TextView serverPortalDialogPassToggle = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogPassToggle == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrImage;
      ImageView serverPortalDialogQrImage = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrImage == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrLinkText;
      TextView serverPortalDialogQrLinkText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrLinkText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrPanel;
      LinearLayout serverPortalDialogQrPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrPanel == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrProgress;
      ProgressBar serverPortalDialogQrProgress = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrProgress == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrStatusText;
      TextView serverPortalDialogQrStatusText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrStatusText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrTimerText;
      TextView serverPortalDialogQrTimerText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrTimerText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogQrTitleText;
      TextView serverPortalDialogQrTitleText = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogQrTitleText == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogSaveButton;
      Button serverPortalDialogSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogSaveButton == null) {
        break missingId;
      }

      // The scroll view is looked up from the root like the other views. Views inside it are still
      // found by their own lookups because the search covers all descendants, not only direct
      // children.
      id = R.id.serverPortalDialogScroll;
      ScrollView serverPortalDialogScroll = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogScroll == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogTextKeypad;
      LinearLayout serverPortalDialogTextKeypad = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogTextKeypad == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogTextKeypadRow1;
      LinearLayout serverPortalDialogTextKeypadRow1 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogTextKeypadRow1 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogTextKeypadRow2;
      LinearLayout serverPortalDialogTextKeypadRow2 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogTextKeypadRow2 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogTextKeypadRow3;
      LinearLayout serverPortalDialogTextKeypadRow3 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogTextKeypadRow3 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogTextKeypadRow4;
      LinearLayout serverPortalDialogTextKeypadRow4 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogTextKeypadRow4 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogTextKeypadRow5;
      LinearLayout serverPortalDialogTextKeypadRow5 = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogTextKeypadRow5 == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogUrlEdit;
      EditText serverPortalDialogUrlEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogUrlEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogUrlGroup;
      LinearLayout serverPortalDialogUrlGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogUrlGroup == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogUserEdit;
      EditText serverPortalDialogUserEdit = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogUserEdit == null) {
        break missingId;
      }

      id = R.id.serverPortalDialogUserGroup;
      LinearLayout serverPortalDialogUserGroup = ViewBindings.findChildViewById(rootView, id);
      if (serverPortalDialogUserGroup == null) {
        break missingId;
      }

      // This is reached only after every lookup above has returned a view. The cast of rootView is
      // the single remaining point of failure, and it fails only when the root is not a
      // LinearLayout.
      return new DialogServerPortalEditorBinding((LinearLayout) rootView,
          serverPortalDialogAdvancedDeviceId2Edit, serverPortalDialogAdvancedDeviceId2Row,
          serverPortalDialogAdvancedDeviceIdEdit, serverPortalDialogAdvancedDeviceIdRow,
          serverPortalDialogAdvancedGroup, serverPortalDialogAdvancedModelSpinner,
          serverPortalDialogAdvancedSerialEdit, serverPortalDialogAdvancedSerialRow,
          serverPortalDialogAdvancedSignatureEdit, serverPortalDialogAdvancedSignatureRow,
          serverPortalDialogAdvancedToggle, serverPortalDialogBodyText, serverPortalDialogButtonRow,
          serverPortalDialogCancelButton, serverPortalDialogConnectButton, serverPortalDialogContentRow,
          serverPortalDialogDefaultCheck, serverPortalDialogDeleteButton,
          serverPortalDialogDisconnectButton, serverPortalDialogEpgEdit, serverPortalDialogEpgGroup,
          serverPortalDialogEpgOffsetEdit, serverPortalDialogEpgOffsetGroup,
          serverPortalDialogFormatGroup, serverPortalDialogFormatSpinner, serverPortalDialogKindGroup,
          serverPortalDialogKindSpinner, serverPortalDialogLoginSwitch, serverPortalDialogMacEdit,
          serverPortalDialogMacGroup, serverPortalDialogMacKeypad, serverPortalDialogMacKeypadRow1,
          serverPortalDialogMacKeypadRow2, serverPortalDialogNameEdit, serverPortalDialogNameGroup,
          serverPortalDialogPassEdit, serverPortalDialogPassGroup, serverPortalDialogPassToggle,
          serverPortalDialogQrImage, serverPortalDialogQrLinkText, serverPortalDialogQrPanel,
          serverPortalDialogQrProgress, serverPortalDialogQrStatusText, serverPortalDialogQrTimerText,
          serverPortalDialogQrTitleText, serverPortalDialogSaveButton, serverPortalDialogScroll,
          serverPortalDialogTextKeypad, serverPortalDialogTextKeypadRow1,
          serverPortalDialogTextKeypadRow2, serverPortalDialogTextKeypadRow3,
          serverPortalDialogTextKeypadRow4, serverPortalDialogTextKeypadRow5, serverPortalDialogUrlEdit,
          serverPortalDialogUrlGroup, serverPortalDialogUserEdit, serverPortalDialogUserGroup);
    }
    // This is reached only through a break above, so id is the missing view's ID. getResourceName
    // returns the full package:type/entry form, for example
    // "com.evnenix.tv:id/serverPortalDialogSaveButton".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers of inflate see this same exception, because inflate returns bind's result directly.
    // The message carries the full resource name, which identifies the layout ID that is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
