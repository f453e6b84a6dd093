/*
 * Binds the views of the support_form layout: a category spinner, three text fields, a send button
 * and a status text inside a LinearLayout root. inflate builds the tree and passes it to bind.
 * bind checks the six ids in order and throws for the first one missing; otherwise it passes them
 * to the private constructor. Every field of a returned binding therefore refers to a real view.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class SupportFormBinding implements ViewBinding {
  /**
   * Exposed through getRoot. No public field refers to it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner supportFormCategorySpinner;

  @NonNull
  public final EditText supportFormEmailEdit;

  @NonNull
  public final EditText supportFormMessageEdit;

  @NonNull
  public final EditText supportFormNameEdit;

  @NonNull
  public final Button supportFormSendButton;

  @NonNull
  public final TextView supportFormStatusText;

  /**
   * Called only from bind, after all six lookups have succeeded.
   */
  private SupportFormBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner supportFormCategorySpinner, @NonNull EditText supportFormEmailEdit,
      @NonNull EditText supportFormMessageEdit, @NonNull EditText supportFormNameEdit,
      @NonNull Button supportFormSendButton, @NonNull TextView supportFormStatusText) {
    this.rootView = rootView;
    this.supportFormCategorySpinner = supportFormCategorySpinner;
    this.supportFormEmailEdit = supportFormEmailEdit;
    this.supportFormMessageEdit = supportFormMessageEdit;
    this.supportFormNameEdit = supportFormNameEdit;
    this.supportFormSendButton = supportFormSendButton;
    this.supportFormStatusText = supportFormStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SupportFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, leaving placement to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupportFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the parent only supplies layout params and the returned view is the form's own
    // root, as bind needs.
    View root = inflater.inflate(R.layout.support_form, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order below and stop at the first id not found. For example, if the email
   * and send-button views were both missing, only the email id would be reported.
   */
  @NonNull
  public static SupportFormBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id in "id".
    int id;
    missingId: {
      // A view with this id that is not a Spinner makes the assignment throw ClassCastException
      // rather than take the break.
      id = R.id.supportFormCategorySpinner;
      Spinner supportFormCategorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (supportFormCategorySpinner == null) {
        break missingId;
      }

      id = R.id.supportFormEmailEdit;
      EditText supportFormEmailEdit = ViewBindings.findChildViewById(rootView, id);
      if (supportFormEmailEdit == null) {
        break missingId;
      }

      id = R.id.supportFormMessageEdit;
      EditText supportFormMessageEdit = ViewBindings.findChildViewById(rootView, id);
      if (supportFormMessageEdit == null) {
        break missingId;
      }

      id = R.id.supportFormNameEdit;
      EditText supportFormNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (supportFormNameEdit == null) {
        break missingId;
      }

      id = R.id.supportFormSendButton;
      Button supportFormSendButton = ViewBindings.findChildViewById(rootView, id);
      if (supportFormSendButton == null) {
        break missingId;
      }

      id = R.id.supportFormStatusText;
      TextView supportFormStatusText = ViewBindings.findChildViewById(rootView, id);
      if (supportFormStatusText == null) {
        break missingId;
      }

      // Only here is the root cast to LinearLayout, after all six lookups; a root of another type
      // throws ClassCastException at this point.
      return new SupportFormBinding((LinearLayout) rootView, supportFormCategorySpinner,
          supportFormEmailEdit, supportFormMessageEdit, supportFormNameEdit, supportFormSendButton,
          supportFormStatusText);
    }
    // Resolves the failing id to its package:type/entry name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
