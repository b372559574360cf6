/*
 * Gives typed access to the four child views of the activity_gift_qr layout, whose root is a
 * LinearLayout. Both inflate overloads build the view tree and pass its root to bind. bind looks
 * up each child by ID and constructs the immutable holder only after every lookup has succeeded.
 * bind also accepts a tree that was inflated somewhere else.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

public final class ActivityGiftQrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRedeem;

  @NonNull
  public final EditText etRedeemCode;

  @NonNull
  public final ImageView ivQrCode;

  @NonNull
  public final TextView tvGiftCode;

  private ActivityGiftQrBinding(@NonNull LinearLayout rootView, @NonNull Button btnRedeem,
      @NonNull EditText etRedeemCode, @NonNull ImageView ivQrCode, @NonNull TextView tvGiftCode) {
    this.rootView = rootView;
    this.btnRedeem = btnRedeem;
    this.etRedeemCode = etRedeemCode;
    this.ivQrCode = ivQrCode;
    this.tvGiftCode = tvGiftCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGiftQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGiftQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView still uses parent to build the root's layout
    // parameters, and it hands bind the inflated root rather than the parent. When attachToParent
    // is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_gift_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGiftQrBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_redeem;
      Button btnRedeem = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeem == null) {
        // The break skips the constructor. id still holds R.id.btn_redeem, so the exception below
        // names this view.
        break missingId;
      }

      id = R.id.et_redeem_code;
      EditText etRedeemCode = ViewBindings.findChildViewById(rootView, id);
      if (etRedeemCode == null) {
        break missingId;
      }

      id = R.id.iv_qr_code;
      ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrCode == null) {
        break missingId;
      }

      id = R.id.tv_gift_code;
      TextView tvGiftCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftCode == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout. Any other root type
      // throws ClassCastException here.
      return new ActivityGiftQrBinding((LinearLayout) rootView, btnRedeem, etRedeemCode, ivQrCode,
          tvGiftCode);
    }
    // Only the first missing ID in lookup order is reported. If both et_redeem_code and
    // tv_gift_code are absent, the message names et_redeem_code.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
