/*
 * Gives typed access to the nineteen children of the activity_login layout, whose root is a
 * ScrollView: ten TextViews, six EditTexts and three LinearLayouts. Both inflate overloads build
 * the tree and hand its root to bind. bind resolves each child by ID in a fixed order and calls
 * the constructor only after all nineteen are found, so a returned instance never holds a null
 * field. A missing child stops construction with an exception that names the first absent ID.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * This is the root of the bound tree. It is private, so callers reach it only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Its ID begins with btn, but this field and the six after it are declared as TextView, not
   * Button, so only TextView methods are available without a cast.
   */
  @NonNull
  public final TextView btnForgotPassword;

  @NonNull
  public final TextView btnLoginPwEye;

  @NonNull
  public final TextView btnRegConfirmEye;

  @NonNull
  public final TextView btnRegPwEye;

  @NonNull
  public final TextView btnSendCode;

  @NonNull
  public final TextView btnSubmitLogin;

  @NonNull
  public final TextView btnSubmitRegister;

  @NonNull
  public final EditText etLoginPassword;

  @NonNull
  public final EditText etLoginPhone;

  @NonNull
  public final EditText etRegCode;

  @NonNull
  public final EditText etRegConfirm;

  @NonNull
  public final EditText etRegPassword;

  @NonNull
  public final EditText etRegPhone;

  /**
   * formLogin and formRegister are exposed as separate containers. This class sets no visibility
   * on either, so switching between the two forms happens outside it.
   */
  @NonNull
  public final LinearLayout formLogin;

  @NonNull
  public final LinearLayout formRegister;

  @NonNull
  public final LinearLayout layoutTabs;

  @NonNull
  public final TextView tabLogin;

  @NonNull
  public final TextView tabRegister;

  @NonNull
  public final TextView tvRegPwHint;

  /**
   * The constructor is private, so bind is the only way to get an instance. The argument order
   * must match the call in bind exactly, because many neighbouring parameters share a type and a
   * swap would still compile.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnForgotPassword,
      @NonNull TextView btnLoginPwEye, @NonNull TextView btnRegConfirmEye,
      @NonNull TextView btnRegPwEye, @NonNull TextView btnSendCode,
      @NonNull TextView btnSubmitLogin, @NonNull TextView btnSubmitRegister,
      @NonNull EditText etLoginPassword, @NonNull EditText etLoginPhone, @NonNull EditText etRegCode,
      @NonNull EditText etRegConfirm, @NonNull EditText etRegPassword, @NonNull EditText etRegPhone,
      @NonNull LinearLayout formLogin, @NonNull LinearLayout formRegister,
      @NonNull LinearLayout layoutTabs, @NonNull TextView tabLogin, @NonNull TextView tabRegister,
      @NonNull TextView tvRegPwHint) {
    this.rootView = rootView;
    this.btnForgotPassword = btnForgotPassword;
    this.btnLoginPwEye = btnLoginPwEye;
    this.btnRegConfirmEye = btnRegConfirmEye;
    this.btnRegPwEye = btnRegPwEye;
    this.btnSendCode = btnSendCode;
    this.btnSubmitLogin = btnSubmitLogin;
    this.btnSubmitRegister = btnSubmitRegister;
    this.etLoginPassword = etLoginPassword;
    this.etLoginPhone = etLoginPhone;
    this.etRegCode = etRegCode;
    this.etRegConfirm = etRegConfirm;
    this.etRegPassword = etRegPassword;
    this.etRegPhone = etRegPhone;
    this.formLogin = formLogin;
    this.formRegister = formRegister;
    this.layoutTabs = layoutTabs;
    this.tabLogin = tabLogin;
    this.tabRegister = tabRegister;
    this.tvRegPwHint = tvRegPwHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent, so the root gets no parent-derived layout parameters and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added to parent by hand, so bind always receives the
    // layout root. Passing attachToParent as true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block works as a forward jump. Any failed lookup breaks out to the error path
    // after the block, skipping the constructor call.
    missingId: {
      // Lookups run in alphabetical order of ID name. id is overwritten before each find, so after
      // a break it holds exactly the ID that was not found.
      id = R.id.btn_forgot_password;
      TextView btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btn_login_pw_eye;
      TextView btnLoginPwEye = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPwEye == null) {
        break missingId;
      }

      id = R.id.btn_reg_confirm_eye;
      TextView btnRegConfirmEye = ViewBindings.findChildViewById(rootView, id);
      if (btnRegConfirmEye == null) {
        break missingId;
      }

      id = R.id.btn_reg_pw_eye;
      TextView btnRegPwEye = ViewBindings.findChildViewById(rootView, id);
      if (btnRegPwEye == null) {
        break missingId;
      }

      id = R.id.btn_send_code;
      TextView btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btn_submit_login;
      TextView btnSubmitLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitLogin == null) {
        break missingId;
      }

      id = R.id.btn_submit_register;
      TextView btnSubmitRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitRegister == null) {
        break missingId;
      }

      id = R.id.et_login_password;
      EditText etLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPassword == null) {
        break missingId;
      }

      id = R.id.et_login_phone;
      EditText etLoginPhone = ViewBindings.findChildViewById(rootView, id);
      if (etLoginPhone == null) {
        break missingId;
      }

      id = R.id.et_reg_code;
      EditText etRegCode = ViewBindings.findChildViewById(rootView, id);
      if (etRegCode == null) {
        break missingId;
      }

      id = R.id.et_reg_confirm;
      EditText etRegConfirm = ViewBindings.findChildViewById(rootView, id);
      if (etRegConfirm == null) {
        break missingId;
      }

      id = R.id.et_reg_password;
      EditText etRegPassword = ViewBindings.findChildViewById(rootView, id);
      if (etRegPassword == null) {
        break missingId;
      }

      id = R.id.et_reg_phone;
      EditText etRegPhone = ViewBindings.findChildViewById(rootView, id);
      if (etRegPhone == null) {
        break missingId;
      }

      id = R.id.form_login;
      LinearLayout formLogin = ViewBindings.findChildViewById(rootView, id);
      if (formLogin == null) {
        break missingId;
      }

      id = R.id.form_register;
      LinearLayout formRegister = ViewBindings.findChildViewById(rootView, id);
      if (formRegister == null) {
        break missingId;
      }

      id = R.id.layout_tabs;
      LinearLayout layoutTabs = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabs == null) {
        break missingId;
      }

      id = R.id.tab_login;
      TextView tabLogin = ViewBindings.findChildViewById(rootView, id);
      if (tabLogin == null) {
        break missingId;
      }

      id = R.id.tab_register;
      TextView tabRegister = ViewBindings.findChildViewById(rootView, id);
      if (tabRegister == null) {
        break missingId;
      }

      id = R.id.tv_reg_pw_hint;
      TextView tvRegPwHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRegPwHint == null) {
        break missingId;
      }

      // This point is reached only when all nineteen lookups have succeeded. The cast requires the
      // layout's root element to be a ScrollView; otherwise it throws ClassCastException.
      return new ActivityLoginBinding((ScrollView) rootView, btnForgotPassword, btnLoginPwEye,
          btnRegConfirmEye, btnRegPwEye, btnSendCode, btnSubmitLogin, btnSubmitRegister,
          etLoginPassword, etLoginPhone, etRegCode, etRegConfirm, etRegPassword, etRegPhone,
          formLogin, formRegister, layoutTabs, tabLogin, tabRegister, tvRegPwHint);
    }
    // getResourceName turns the numeric id into its full resource name. For a layout lacking only
    // tab_register, the message ends in id/tab_register. If an earlier ID such as form_login were
    // also missing, that one would be named instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
