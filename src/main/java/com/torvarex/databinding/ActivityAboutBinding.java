/*
 * Holds typed references to the views of the activity_about layout, whose root is a
 * CoordinatorLayout. Callers either use an inflate overload, which builds the hierarchy and passes
 * it to bind, or call bind on a root they already have. bind looks up each required child by id,
 * in a fixed order, and builds the holder only when all of them are present. Otherwise it throws a
 * NullPointerException naming the first absent resource.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.torvarex.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnUninstall;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCopyright;

  @NonNull
  public final TextView tvVersion;

  private ActivityAboutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnUninstall, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCopyright, @NonNull TextView tvVersion) {
    // The private constructor only stores the views it is given, so an instance exists only after
    // bind has found every child.
    this.rootView = rootView;
    this.btnUninstall = btnUninstall;
    this.toolbar = toolbar;
    this.tvCopyright = tvCopyright;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the parent only supplies layout parameters and attaching
    // is done separately below. If attachToParent is true and parent is null, the call fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block is left at the first absent child, with id still holding that child's id. For
    // example, if the layout lacks only toolbar, btn_uninstall passes, toolbar fails, and the
    // error names toolbar.
    missingId: {
      id = R.id.btn_uninstall;
      MaterialButton btnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUninstall == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_copyright;
      TextView tvCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyright == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Throws ClassCastException if the supplied root is not a CoordinatorLayout.
      return new ActivityAboutBinding((CoordinatorLayout) rootView, btnUninstall, toolbar,
          tvCopyright, tvVersion);
    }
    // getResourceName returns the package:type/entry form, so a missing tv_version yields a name
    // ending in id/tv_version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
