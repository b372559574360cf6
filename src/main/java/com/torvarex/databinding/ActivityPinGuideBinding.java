/*
 * Binds the PIN guide layout, whose root is a ScrollView, to three required children: two buttons
 * and a status text view. inflate builds the layout and passes it to bind; bind looks up each
 * child and returns a binding only when all three exist, otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

public final class ActivityPinGuideBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnPinGuideSkip;

    @NonNull
    public final Button btnPinGuideStart;

    @NonNull
    public final TextView tvPinGuideStatus;

    /**
     * Private; only bind calls it, once each view has passed its null check.
     */
    private ActivityPinGuideBinding(@NonNull ScrollView rootView, @NonNull Button btnPinGuideSkip,
            @NonNull Button btnPinGuideStart, @NonNull TextView tvPinGuideStatus) {
        this.rootView = rootView;
        this.btnPinGuideSkip = btnPinGuideSkip;
        this.btnPinGuideStart = btnPinGuideStart;
        this.tvPinGuideStatus = tvPinGuideStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPinGuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPinGuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the returned view is the layout's root, which bind needs;
        // attachToParent true then requires a non-null parent for addView.
        View root = inflater.inflate(R.layout.activity_pin_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPinGuideBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run skip, start, status. Example: if btn_pin_guide_start is missing, the
        // skip button is found, the next lookup returns null, the break lands on the throw, and
        // the status view is never searched.
        missingId: {
            id = R.id.btn_pin_guide_skip;
            Button btnPinGuideSkip = ViewBindings.findChildViewById(rootView, id);
            if (btnPinGuideSkip == null) {
                break missingId;
            }

            id = R.id.btn_pin_guide_start;
            Button btnPinGuideStart = ViewBindings.findChildViewById(rootView, id);
            if (btnPinGuideStart == null) {
                break missingId;
            }

            id = R.id.tv_pin_guide_status;
            TextView tvPinGuideStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvPinGuideStatus == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root view is not a ScrollView.
            return new ActivityPinGuideBinding((ScrollView) rootView, btnPinGuideSkip, btnPinGuideStart,
                    tvPinGuideStatus);
        }
        // id still holds the failed lookup, so the resource name reported is that of the missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
