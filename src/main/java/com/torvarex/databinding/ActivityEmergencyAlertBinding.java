/*
 * Binds the activity_emergency_alert layout, a LinearLayout root, to typed fields for its alert
 * texts, five Buttons and two further TextViews. inflate builds the hierarchy and hands it to
 * bind, which can also take an existing root. bind looks up each child by id in order and fills
 * rootLayout from the root itself rather than by lookup. The first absent child ends it with a
 * NullPointerException naming that id.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

public final class ActivityEmergencyAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alertMessage;

  @NonNull
  public final TextView alertTitle;

  @NonNull
  public final Button btnCall110;

  @NonNull
  public final Button btnCall119;

  @NonNull
  public final Button btnCall120;

  @NonNull
  public final Button btnCallCustom;

  @NonNull
  public final Button btnDismissAlert;

  /**
   * The same object as rootView and getRoot(), not a separate child, so changes through either
   * affect one view.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView tvDismissHint;

  @NonNull
  public final TextView tvEmergencyTip;

  /**
   * Arguments are stored as given. The five Button parameters share one type, so their order must
   * match the call in bind.
   */
  private ActivityEmergencyAlertBinding(@NonNull LinearLayout rootView,
      @NonNull TextView alertMessage, @NonNull TextView alertTitle, @NonNull Button btnCall110,
      @NonNull Button btnCall119, @NonNull Button btnCall120, @NonNull Button btnCallCustom,
      @NonNull Button btnDismissAlert, @NonNull LinearLayout rootLayout,
      @NonNull TextView tvDismissHint, @NonNull TextView tvEmergencyTip) {
    this.rootView = rootView;
    this.alertMessage = alertMessage;
    this.alertTitle = alertTitle;
    this.btnCall110 = btnCall110;
    this.btnCall119 = btnCall119;
    this.btnCall120 = btnCall120;
    this.btnCallCustom = btnCallCustom;
    this.btnDismissAlert = btnDismissAlert;
    this.rootLayout = rootLayout;
    this.tvDismissHint = tvDismissHint;
    this.tvEmergencyTip = tvEmergencyTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmergencyAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmergencyAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. Adding to the parent happens afterwards, and attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_emergency_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmergencyAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out leaves id set to the lookup that failed, which the code after the block turns
    // into the error message.
    missingId: {
      id = R.id.alert_message;
      TextView alertMessage = ViewBindings.findChildViewById(rootView, id);
      if (alertMessage == null) {
        break missingId;
      }

      id = R.id.alert_title;
      TextView alertTitle = ViewBindings.findChildViewById(rootView, id);
      if (alertTitle == null) {
        break missingId;
      }

      id = R.id.btn_call_110;
      Button btnCall110 = ViewBindings.findChildViewById(rootView, id);
      if (btnCall110 == null) {
        break missingId;
      }

      id = R.id.btn_call_119;
      Button btnCall119 = ViewBindings.findChildViewById(rootView, id);
      if (btnCall119 == null) {
        break missingId;
      }

      id = R.id.btn_call_120;
      Button btnCall120 = ViewBindings.findChildViewById(rootView, id);
      if (btnCall120 == null) {
        break missingId;
      }

      id = R.id.btn_call_custom;
      Button btnCallCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnCallCustom == null) {
        break missingId;
      }

      id = R.id.btn_dismiss_alert;
      Button btnDismissAlert = ViewBindings.findChildViewById(rootView, id);
      if (btnDismissAlert == null) {
        break missingId;
      }

      // The root carries this field's view itself, and findChildViewById searches only below the
      // root, so the root is cast directly with no null check. A root that is not a LinearLayout
      // throws ClassCastException here, before the last two lookups run.
      LinearLayout rootLayout = (LinearLayout) rootView;

      // Lookups resume after the root assignment. A missing tv_dismiss_hint is reported even when
      // every button was found.
      id = R.id.tv_dismiss_hint;
      TextView tvDismissHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDismissHint == null) {
        break missingId;
      }

      id = R.id.tv_emergency_tip;
      TextView tvEmergencyTip = ViewBindings.findChildViewById(rootView, id);
      if (tvEmergencyTip == null) {
        break missingId;
      }

      // Repeats the cast above, so the root argument and rootLayout are the same object.
      return new ActivityEmergencyAlertBinding((LinearLayout) rootView, alertMessage, alertTitle,
          btnCall110, btnCall119, btnCall120, btnCallCustom, btnDismissAlert, rootLayout,
          tvDismissHint, tvEmergencyTip);
    }
    // Only the first absent id is reported. Fixing it can reveal the next missing id on the
    // following run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
