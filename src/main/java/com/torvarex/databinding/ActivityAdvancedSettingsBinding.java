/*
 * Gives typed access to the 28 child views of the activity_advanced_settings layout, whose root is
 * a ScrollView. Both inflate overloads inflate that layout without attaching it during inflation,
 * optionally add it to a parent, and then delegate to bind. bind resolves each child by its
 * resource id in a fixed order and passes them all to the private constructor. If any child is
 * absent it stops at the first one and throws a NullPointerException naming it. Fields are final
 * and set once, so a binding always reflects the view tree that bind received.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

/**
 * Instances can only come from bind, since the constructor is private. After a successful bind
 * every public field is non-null.
 */
public final class ActivityAdvancedSettingsBinding implements ViewBinding {
  /**
   * The root of the bound hierarchy, kept private and exposed through getRoot with its concrete
   * ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * accountSection, layoutLoggedIn, layoutNotLoggedIn and membershipEntry are typed as
   * LinearLayout. A view of another class under one of these ids fails with ClassCastException
   * when bind assigns it.
   */
  @NonNull
  public final LinearLayout accountSection;

  /**
   * The eleven btn fields are declared as TextView rather than Button, so any TextView or subclass
   * in the layout satisfies them.
   */
  @NonNull
  public final TextView btnAbout;

  @NonNull
  public final TextView btnChangePassword;

  @NonNull
  public final TextView btnChangePhone;

  @NonNull
  public final TextView btnEditNickname;

  @NonNull
  public final TextView btnFaceClear;

  @NonNull
  public final TextView btnFaceRegister;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final TextView btnShareLog;

  @NonNull
  public final TextView btnSwitchAccount;

  @NonNull
  public final TextView btnTestAlarm;

  @NonNull
  public final LinearLayout layoutLoggedIn;

  @NonNull
  public final LinearLayout layoutNotLoggedIn;

  @NonNull
  public final LinearLayout membershipEntry;

  /**
   * This class sets no range, progress or listener on either SeekBar, so those come only from the
   * layout or from callers.
   */
  @NonNull
  public final SeekBar seekbarCountdown;

  @NonNull
  public final SeekBar seekbarIdle;

  /**
   * The three Switch fields use the framework android.widget.Switch, so the layout must declare
   * that class or a subclass under these ids.
   */
  @NonNull
  public final Switch switchAutoRestart;

  @NonNull
  public final Switch switchElderMode;

  @NonNull
  public final Switch switchParentStrong;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvCountdownValue;

  @NonNull
  public final TextView tvCurrentPhone;

  @NonNull
  public final TextView tvFaceStatus;

  @NonNull
  public final TextView tvIdleValue;

  @NonNull
  public final TextView tvMemberBadge;

  @NonNull
  public final TextView tvMembershipSummary;

  @NonNull
  public final TextView tvNickname;

  /**
   * Arguments are stored unchanged. Most parameters share the TextView type, so swapping two of
   * them in the call inside bind would still compile while wiring fields to the wrong views. Keep
   * this parameter order and the return statement in bind in step.
   */
  private ActivityAdvancedSettingsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accountSection, @NonNull TextView btnAbout,
      @NonNull TextView btnChangePassword, @NonNull TextView btnChangePhone,
      @NonNull TextView btnEditNickname, @NonNull TextView btnFaceClear,
      @NonNull TextView btnFaceRegister, @NonNull TextView btnLogin, @NonNull TextView btnLogout,
      @NonNull TextView btnShareLog, @NonNull TextView btnSwitchAccount,
      @NonNull TextView btnTestAlarm, @NonNull LinearLayout layoutLoggedIn,
      @NonNull LinearLayout layoutNotLoggedIn, @NonNull LinearLayout membershipEntry,
      @NonNull SeekBar seekbarCountdown, @NonNull SeekBar seekbarIdle,
      @NonNull Switch switchAutoRestart, @NonNull Switch switchElderMode,
      @NonNull Switch switchParentStrong, @NonNull TextView tvAvatar,
      @NonNull TextView tvCountdownValue, @NonNull TextView tvCurrentPhone,
      @NonNull TextView tvFaceStatus, @NonNull TextView tvIdleValue,
      @NonNull TextView tvMemberBadge, @NonNull TextView tvMembershipSummary,
      @NonNull TextView tvNickname) {
    this.rootView = rootView;
    this.accountSection = accountSection;
    this.btnAbout = btnAbout;
    this.btnChangePassword = btnChangePassword;
    this.btnChangePhone = btnChangePhone;
    this.btnEditNickname = btnEditNickname;
    this.btnFaceClear = btnFaceClear;
    this.btnFaceRegister = btnFaceRegister;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnShareLog = btnShareLog;
    this.btnSwitchAccount = btnSwitchAccount;
    this.btnTestAlarm = btnTestAlarm;
    this.layoutLoggedIn = layoutLoggedIn;
    this.layoutNotLoggedIn = layoutNotLoggedIn;
    this.membershipEntry = membershipEntry;
    this.seekbarCountdown = seekbarCountdown;
    this.seekbarIdle = seekbarIdle;
    this.switchAutoRestart = switchAutoRestart;
    this.switchElderMode = switchElderMode;
    this.switchParentStrong = switchParentStrong;
    this.tvAvatar = tvAvatar;
    this.tvCountdownValue = tvCountdownValue;
    this.tvCurrentPhone = tvCurrentPhone;
    this.tvFaceStatus = tvFaceStatus;
    this.tvIdleValue = tvIdleValue;
    this.tvMemberBadge = tvMemberBadge;
    this.tvMembershipSummary = tvMembershipSummary;
    this.tvNickname = tvNickname;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same object bind received, cast to ScrollView.
    return rootView;
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the root is neither given container layout
    // parameters nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps inflation from attaching the root. Attaching is done below only on
    // request, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_advanced_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflated roots go through the same checks as externally supplied ones, so a layout missing a
    // required id fails here too.
    return bind(root);
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives the method a single failure exit. Each failed lookup breaks out with
    // id still set to the id just searched, so the error below names exactly the first missing
    // view in this order.
    missingId: {
      // account_section is checked first. If both it and btn_about were absent, only
      // account_section would be reported.
      id = R.id.account_section;
      LinearLayout accountSection = ViewBindings.findChildViewById(rootView, id);
      if (accountSection == null) {
        break missingId;
      }

      id = R.id.btn_about;
      TextView btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btn_change_password;
      TextView btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btn_change_phone;
      TextView btnChangePhone = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePhone == null) {
        break missingId;
      }

      id = R.id.btn_edit_nickname;
      TextView btnEditNickname = ViewBindings.findChildViewById(rootView, id);
      if (btnEditNickname == null) {
        break missingId;
      }

      id = R.id.btn_face_clear;
      TextView btnFaceClear = ViewBindings.findChildViewById(rootView, id);
      if (btnFaceClear == null) {
        break missingId;
      }

      id = R.id.btn_face_register;
      TextView btnFaceRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnFaceRegister == null) {
        break missingId;
      }

      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btn_share_log;
      TextView btnShareLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLog == null) {
        break missingId;
      }

      id = R.id.btn_switch_account;
      TextView btnSwitchAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchAccount == null) {
        break missingId;
      }

      id = R.id.btn_test_alarm;
      TextView btnTestAlarm = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAlarm == null) {
        break missingId;
      }

      // The logged-in and not-logged-in containers are both required, so the layout must contain
      // both even though they are separate views.
      id = R.id.layout_logged_in;
      LinearLayout layoutLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoggedIn == null) {
        break missingId;
      }

      id = R.id.layout_not_logged_in;
      LinearLayout layoutNotLoggedIn = ViewBindings.findChildViewById(rootView, id);
      if (layoutNotLoggedIn == null) {
        break missingId;
      }

      id = R.id.membership_entry;
      LinearLayout membershipEntry = ViewBindings.findChildViewById(rootView, id);
      if (membershipEntry == null) {
        break missingId;
      }

      // Lookups continue through the widgets. For example, a layout lacking only seekbar_idle
      // passes the 15 earlier checks and breaks here on the 17th.
      id = R.id.seekbar_countdown;
      SeekBar seekbarCountdown = ViewBindings.findChildViewById(rootView, id);
      if (seekbarCountdown == null) {
        break missingId;
      }

      id = R.id.seekbar_idle;
      SeekBar seekbarIdle = ViewBindings.findChildViewById(rootView, id);
      if (seekbarIdle == null) {
        break missingId;
      }

      // Each Switch lookup is an unchecked generic assignment, so a wrong view class under these
      // ids throws ClassCastException rather than breaking to the missing-id path.
      id = R.id.switch_auto_restart;
      Switch switchAutoRestart = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoRestart == null) {
        break missingId;
      }

      id = R.id.switch_elder_mode;
      Switch switchElderMode = ViewBindings.findChildViewById(rootView, id);
      if (switchElderMode == null) {
        break missingId;
      }

      id = R.id.switch_parent_strong;
      Switch switchParentStrong = ViewBindings.findChildViewById(rootView, id);
      if (switchParentStrong == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_countdown_value;
      TextView tvCountdownValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdownValue == null) {
        break missingId;
      }

      id = R.id.tv_current_phone;
      TextView tvCurrentPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPhone == null) {
        break missingId;
      }

      id = R.id.tv_face_status;
      TextView tvFaceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceStatus == null) {
        break missingId;
      }

      id = R.id.tv_idle_value;
      TextView tvIdleValue = ViewBindings.findChildViewById(rootView, id);
      if (tvIdleValue == null) {
        break missingId;
      }

      id = R.id.tv_member_badge;
      TextView tvMemberBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberBadge == null) {
        break missingId;
      }

      id = R.id.tv_membership_summary;
      TextView tvMembershipSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvMembershipSummary == null) {
        break missingId;
      }

      // tv_nickname is the last required id. Reaching the return means all 28 lookups succeeded.
      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a wrong root type surfaces as
      // ClassCastException only when no child is missing.
      return new ActivityAdvancedSettingsBinding((ScrollView) rootView, accountSection, btnAbout,
          btnChangePassword, btnChangePhone, btnEditNickname, btnFaceClear, btnFaceRegister,
          btnLogin, btnLogout, btnShareLog, btnSwitchAccount, btnTestAlarm, layoutLoggedIn,
          layoutNotLoggedIn, membershipEntry, seekbarCountdown, seekbarIdle, switchAutoRestart,
          switchElderMode, switchParentStrong, tvAvatar, tvCountdownValue, tvCurrentPhone,
          tvFaceStatus, tvIdleValue, tvMemberBadge, tvMembershipSummary, tvNickname);
    }
    // Reached only by a break, which names the first missing view in the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
