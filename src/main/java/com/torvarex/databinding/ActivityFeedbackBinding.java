/*
 * Exposes the views of the activity_feedback layout, rooted at a CoordinatorLayout, as final typed
 * fields. inflate creates the hierarchy without attaching it during inflation, optionally adds it
 * to a parent, and passes it to bind. bind looks up ten ids in alphabetical order, from
 * actv_feedback_type to toolbar, and builds the binding only when every lookup succeeds. Otherwise
 * it throws a NullPointerException naming the first missing id.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.torvarex.R;

/**
 * Constructed only by bind through the private constructor, so every public field is non-null in
 * any instance.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The text fields and their TextInputLayout wrappers are looked up separately, not reached
   * through each other. Each of actvFeedbackType, etContact and etContent, and each til field,
   * needs its own id in the layout.
   */
  @NonNull
  public final AutoCompleteTextView actvFeedbackType;

  /**
   * Typed as a plain TextView, unlike btnSubmit, which must be a MaterialButton.
   */
  @NonNull
  public final TextView btnContactEmail;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final TextInputEditText etContact;

  @NonNull
  public final TextInputEditText etContent;

  /**
   * This class leaves the ProgressBar's visibility as the layout defines it.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilContact;

  @NonNull
  public final TextInputLayout tilContent;

  @NonNull
  public final TextInputLayout tilFeedbackType;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Arguments are stored unchanged. Several share the TextInputEditText or TextInputLayout type,
   * so the call in bind must keep this exact order.
   */
  private ActivityFeedbackBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AutoCompleteTextView actvFeedbackType, @NonNull TextView btnContactEmail,
      @NonNull MaterialButton btnSubmit, @NonNull TextInputEditText etContact,
      @NonNull TextInputEditText etContent, @NonNull ProgressBar progressBar,
      @NonNull TextInputLayout tilContact, @NonNull TextInputLayout tilContent,
      @NonNull TextInputLayout tilFeedbackType, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.actvFeedbackType = actvFeedbackType;
    this.btnContactEmail = btnContactEmail;
    this.btnSubmit = btnSubmit;
    this.etContact = etContact;
    this.etContent = etContent;
    this.progressBar = progressBar;
    this.tilContact = tilContact;
    this.tilContent = tilContent;
    this.tilFeedbackType = tilFeedbackType;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the root gets no container layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag defers attaching to the step below. Passing attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id holding the id just searched. With both til_contact
    // and toolbar absent, for example, til_contact is reported because it is checked earlier.
    missingId: {
      id = R.id.actv_feedback_type;
      AutoCompleteTextView actvFeedbackType = ViewBindings.findChildViewById(rootView, id);
      if (actvFeedbackType == null) {
        break missingId;
      }

      id = R.id.btn_contact_email;
      TextView btnContactEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnContactEmail == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.et_contact;
      TextInputEditText etContact = ViewBindings.findChildViewById(rootView, id);
      if (etContact == null) {
        break missingId;
      }

      id = R.id.et_content;
      TextInputEditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.til_contact;
      TextInputLayout tilContact = ViewBindings.findChildViewById(rootView, id);
      if (tilContact == null) {
        break missingId;
      }

      id = R.id.til_content;
      TextInputLayout tilContent = ViewBindings.findChildViewById(rootView, id);
      if (tilContent == null) {
        break missingId;
      }

      id = R.id.til_feedback_type;
      TextInputLayout tilFeedbackType = ViewBindings.findChildViewById(rootView, id);
      if (tilFeedbackType == null) {
        break missingId;
      }

      // toolbar is the final check, so reaching the constructor call means all ten views exist.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a CoordinatorLayout. This happens only
      // after every child was found.
      return new ActivityFeedbackBinding((CoordinatorLayout) rootView, actvFeedbackType,
          btnContactEmail, btnSubmit, etContact, etContent, progressBar, tilContact, tilContent,
          tilFeedbackType, toolbar);
    }
    // getResourceName gives a package:id/entry string, which is appended to the fixed message
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
