/*
 * Gives typed access to the thirty-one children of the activity_main layout, whose root is a
 * CoordinatorLayout. The children are twelve MaterialButtons, eight MaterialCardViews, one
 * TextInputEditText, one LinearLayout, six RadioButtons, one RadioGroup and two TextViews. Both
 * inflate overloads build the tree and pass its root to bind. bind resolves each child by ID in
 * string order of the ID names and constructs the holder only when every lookup succeeds;
 * otherwise it throws, naming the first absent ID. Every field is final and set once, so a binding
 * always refers to the one tree it was built from.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.torvarex.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the root of the bound tree, returned by getRoot. Each child field below was found
   * somewhere beneath this view.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The twelve MaterialButton fields from here down are ordered by ID name, which is also their
   * lookup order in bind.
   */
  @NonNull
  public final MaterialButton btnAbout;

  @NonNull
  public final MaterialButton btnActivateAdmin;

  @NonNull
  public final MaterialButton btnAdvancedSettings;

  @NonNull
  public final MaterialButton btnFamily;

  @NonNull
  public final MaterialButton btnFeedback;

  @NonNull
  public final MaterialButton btnOverlayPermission;

  @NonNull
  public final MaterialButton btnParentMode;

  @NonNull
  public final MaterialButton btnSizeLarge;

  @NonNull
  public final MaterialButton btnSizeMedium;

  @NonNull
  public final MaterialButton btnSizeSmall;

  @NonNull
  public final MaterialButton btnStartService;

  @NonNull
  public final MaterialButton btnStopService;

  /**
   * The card fields carry a number and Min in their names but are not in numeric order. bind
   * follows the string order of the ID names, so card_5_min is looked up after card_30_min.
   */
  @NonNull
  public final MaterialCardView card10Min;

  @NonNull
  public final MaterialCardView card15Min;

  @NonNull
  public final MaterialCardView card20Min;

  @NonNull
  public final MaterialCardView card30Min;

  @NonNull
  public final MaterialCardView card5Min;

  @NonNull
  public final MaterialCardView cardCustom;

  @NonNull
  public final MaterialCardView cardPermission;

  @NonNull
  public final MaterialCardView cardTimer;

  /**
   * This field is typed as the Material TextInputEditText, so the view with this ID in the layout
   * must be that class or a subclass of it.
   */
  @NonNull
  public final TextInputEditText etCustomMinutes;

  @NonNull
  public final LinearLayout layoutCustomTime;

  /**
   * The radio fields follow the same string order: rb_10_min, rb_1_min, rb_30_min, rb_3_min,
   * rb_5_min, then rb_custom.
   */
  @NonNull
  public final RadioButton rb10Min;

  @NonNull
  public final RadioButton rb1Min;

  @NonNull
  public final RadioButton rb30Min;

  @NonNull
  public final RadioButton rb3Min;

  @NonNull
  public final RadioButton rb5Min;

  @NonNull
  public final RadioButton rbCustom;

  /**
   * The RadioGroup is bound as a field of its own. bind does not check that the six RadioButtons
   * sit inside it; it only checks that each one exists somewhere under the root.
   */
  @NonNull
  public final RadioGroup rgTimePreset;

  @NonNull
  public final TextView tvAdminStatus;

  @NonNull
  public final TextView tvOverlayStatus;

  /**
   * The constructor is private and called only from bind, after every lookup has returned
   * non-null. The argument order must match that call exactly, because runs of parameters share a
   * type and a swapped pair would still compile.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnAbout, @NonNull MaterialButton btnActivateAdmin,
      @NonNull MaterialButton btnAdvancedSettings, @NonNull MaterialButton btnFamily,
      @NonNull MaterialButton btnFeedback, @NonNull MaterialButton btnOverlayPermission,
      @NonNull MaterialButton btnParentMode, @NonNull MaterialButton btnSizeLarge,
      @NonNull MaterialButton btnSizeMedium, @NonNull MaterialButton btnSizeSmall,
      @NonNull MaterialButton btnStartService, @NonNull MaterialButton btnStopService,
      @NonNull MaterialCardView card10Min, @NonNull MaterialCardView card15Min,
      @NonNull MaterialCardView card20Min, @NonNull MaterialCardView card30Min,
      @NonNull MaterialCardView card5Min, @NonNull MaterialCardView cardCustom,
      @NonNull MaterialCardView cardPermission, @NonNull MaterialCardView cardTimer,
      @NonNull TextInputEditText etCustomMinutes, @NonNull LinearLayout layoutCustomTime,
      @NonNull RadioButton rb10Min, @NonNull RadioButton rb1Min, @NonNull RadioButton rb30Min,
      @NonNull RadioButton rb3Min, @NonNull RadioButton rb5Min, @NonNull RadioButton rbCustom,
      @NonNull RadioGroup rgTimePreset, @NonNull TextView tvAdminStatus,
      @NonNull TextView tvOverlayStatus) {
    this.rootView = rootView;
    this.btnAbout = btnAbout;
    this.btnActivateAdmin = btnActivateAdmin;
    this.btnAdvancedSettings = btnAdvancedSettings;
    this.btnFamily = btnFamily;
    this.btnFeedback = btnFeedback;
    this.btnOverlayPermission = btnOverlayPermission;
    this.btnParentMode = btnParentMode;
    this.btnSizeLarge = btnSizeLarge;
    this.btnSizeMedium = btnSizeMedium;
    this.btnSizeSmall = btnSizeSmall;
    this.btnStartService = btnStartService;
    this.btnStopService = btnStopService;
    this.card10Min = card10Min;
    this.card15Min = card15Min;
    this.card20Min = card20Min;
    this.card30Min = card30Min;
    this.card5Min = card5Min;
    this.cardCustom = cardCustom;
    this.cardPermission = cardPermission;
    this.cardTimer = cardTimer;
    this.etCustomMinutes = etCustomMinutes;
    this.layoutCustomTime = layoutCustomTime;
    this.rb10Min = rb10Min;
    this.rb1Min = rb1Min;
    this.rb30Min = rb30Min;
    this.rb3Min = rb3Min;
    this.rb5Min = rb5Min;
    this.rbCustom = rbCustom;
    this.rgTimePreset = rgTimePreset;
    this.tvAdminStatus = tvAdminStatus;
    this.tvOverlayStatus = tvOverlayStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload passes no parent, so the root is not attached and gets no parent-derived
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and then added to parent manually, so bind always receives the
    // layout root, not the parent. If attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block serves as a forward jump. A failed lookup breaks straight to the error
    // path after the block, and the constructor call inside it is skipped.
    missingId: {
      // id tracks the lookup in progress. It is read after the block only when a break fires, so
      // it must be assigned before each find.
      id = R.id.btn_about;
      MaterialButton btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btn_activate_admin;
      MaterialButton btnActivateAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateAdmin == null) {
        break missingId;
      }

      id = R.id.btn_advanced_settings;
      MaterialButton btnAdvancedSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvancedSettings == null) {
        break missingId;
      }

      id = R.id.btn_family;
      MaterialButton btnFamily = ViewBindings.findChildViewById(rootView, id);
      if (btnFamily == null) {
        break missingId;
      }

      id = R.id.btn_feedback;
      MaterialButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedback == null) {
        break missingId;
      }

      id = R.id.btn_overlay_permission;
      MaterialButton btnOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayPermission == null) {
        break missingId;
      }

      id = R.id.btn_parent_mode;
      MaterialButton btnParentMode = ViewBindings.findChildViewById(rootView, id);
      if (btnParentMode == null) {
        break missingId;
      }

      id = R.id.btn_size_large;
      MaterialButton btnSizeLarge = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeLarge == null) {
        break missingId;
      }

      id = R.id.btn_size_medium;
      MaterialButton btnSizeMedium = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeMedium == null) {
        break missingId;
      }

      id = R.id.btn_size_small;
      MaterialButton btnSizeSmall = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeSmall == null) {
        break missingId;
      }

      id = R.id.btn_start_service;
      MaterialButton btnStartService = ViewBindings.findChildViewById(rootView, id);
      if (btnStartService == null) {
        break missingId;
      }

      id = R.id.btn_stop_service;
      MaterialButton btnStopService = ViewBindings.findChildViewById(rootView, id);
      if (btnStopService == null) {
        break missingId;
      }

      // Same pattern for the cards. A null here leaves id equal to R.id.card_10_min, which is the
      // ID the thrown message will name.
      id = R.id.card_10_min;
      MaterialCardView card10Min = ViewBindings.findChildViewById(rootView, id);
      if (card10Min == null) {
        break missingId;
      }

      id = R.id.card_15_min;
      MaterialCardView card15Min = ViewBindings.findChildViewById(rootView, id);
      if (card15Min == null) {
        break missingId;
      }

      id = R.id.card_20_min;
      MaterialCardView card20Min = ViewBindings.findChildViewById(rootView, id);
      if (card20Min == null) {
        break missingId;
      }

      id = R.id.card_30_min;
      MaterialCardView card30Min = ViewBindings.findChildViewById(rootView, id);
      if (card30Min == null) {
        break missingId;
      }

      id = R.id.card_5_min;
      MaterialCardView card5Min = ViewBindings.findChildViewById(rootView, id);
      if (card5Min == null) {
        break missingId;
      }

      id = R.id.card_custom;
      MaterialCardView cardCustom = ViewBindings.findChildViewById(rootView, id);
      if (cardCustom == null) {
        break missingId;
      }

      id = R.id.card_permission;
      MaterialCardView cardPermission = ViewBindings.findChildViewById(rootView, id);
      if (cardPermission == null) {
        break missingId;
      }

      id = R.id.card_timer;
      MaterialCardView cardTimer = ViewBindings.findChildViewById(rootView, id);
      if (cardTimer == null) {
        break missingId;
      }

      // findChildViewById returns its result through a generic type. If the view under this ID
      // were a plain EditText, this assignment would throw ClassCastException rather than reach
      // the null check.
      id = R.id.et_custom_minutes;
      TextInputEditText etCustomMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etCustomMinutes == null) {
        break missingId;
      }

      id = R.id.layout_custom_time;
      LinearLayout layoutCustomTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomTime == null) {
        break missingId;
      }

      id = R.id.rb_10_min;
      RadioButton rb10Min = ViewBindings.findChildViewById(rootView, id);
      if (rb10Min == null) {
        break missingId;
      }

      id = R.id.rb_1_min;
      RadioButton rb1Min = ViewBindings.findChildViewById(rootView, id);
      if (rb1Min == null) {
        break missingId;
      }

      id = R.id.rb_30_min;
      RadioButton rb30Min = ViewBindings.findChildViewById(rootView, id);
      if (rb30Min == null) {
        break missingId;
      }

      id = R.id.rb_3_min;
      RadioButton rb3Min = ViewBindings.findChildViewById(rootView, id);
      if (rb3Min == null) {
        break missingId;
      }

      id = R.id.rb_5_min;
      RadioButton rb5Min = ViewBindings.findChildViewById(rootView, id);
      if (rb5Min == null) {
        break missingId;
      }

      id = R.id.rb_custom;
      RadioButton rbCustom = ViewBindings.findChildViewById(rootView, id);
      if (rbCustom == null) {
        break missingId;
      }

      id = R.id.rg_time_preset;
      RadioGroup rgTimePreset = ViewBindings.findChildViewById(rootView, id);
      if (rgTimePreset == null) {
        break missingId;
      }

      id = R.id.tv_admin_status;
      TextView tvAdminStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAdminStatus == null) {
        break missingId;
      }

      id = R.id.tv_overlay_status;
      TextView tvOverlayStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayStatus == null) {
        break missingId;
      }

      // This point is reached only after all thirty-one lookups succeed. The root cast requires
      // the layout's root element to be a CoordinatorLayout; any other type throws
      // ClassCastException.
      return new ActivityMainBinding((CoordinatorLayout) rootView, btnAbout, btnActivateAdmin,
          btnAdvancedSettings, btnFamily, btnFeedback, btnOverlayPermission, btnParentMode,
          btnSizeLarge, btnSizeMedium, btnSizeSmall, btnStartService, btnStopService, card10Min,
          card15Min, card20Min, card30Min, card5Min, cardCustom, cardPermission, cardTimer,
          etCustomMinutes, layoutCustomTime, rb10Min, rb1Min, rb30Min, rb3Min, rb5Min, rbCustom,
          rgTimePreset, tvAdminStatus, tvOverlayStatus);
    }
    // Only one missing view is reported per attempt. If the layout lacked both rb_custom and
    // tv_admin_status, lookup stops at rb_custom and the message names only that ID. Once
    // rb_custom exists, the next bind would report tv_admin_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
