/*
 * Binds the advanced settings dialog layout, rooted at a CardView, to six required children: an
 * image view used as a close control, a Material Components button, two seek bars and two value
 * text views. inflate builds the layout and passes its root to bind; bind looks up each child in
 * the constructor's parameter order and constructs the binding only when all six are found. The
 * first missing child stops the search and raises a NullPointerException whose message carries
 * that view's resource name.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.torvarex.R;

public final class DialogAdvancedSettingsBinding implements ViewBinding {
    @NonNull
    private final CardView rootView;

    @NonNull
    public final ImageView btnClose;

    @NonNull
    public final MaterialButton btnShareLog;

    /**
     * The binding holds each seek bar next to a value text view but does not connect them; keeping
     * the text in step with a seek bar's position has to be done by whoever uses these fields.
     */
    @NonNull
    public final SeekBar seekbarCountdown;

    @NonNull
    public final SeekBar seekbarIdle;

    @NonNull
    public final TextView tvCountdownValue;

    @NonNull
    public final TextView tvIdleValue;

    /**
     * Private; bind is the only caller and has already rejected any null view before calling it.
     */
    private DialogAdvancedSettingsBinding(@NonNull CardView rootView, @NonNull ImageView btnClose,
            @NonNull MaterialButton btnShareLog, @NonNull SeekBar seekbarCountdown, @NonNull SeekBar seekbarIdle,
            @NonNull TextView tvCountdownValue, @NonNull TextView tvIdleValue) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnShareLog = btnShareLog;
        this.seekbarCountdown = seekbarCountdown;
        this.seekbarIdle = seekbarIdle;
        this.tvCountdownValue = tvCountdownValue;
        this.tvIdleValue = tvIdleValue;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so no parent supplies layout parameters to
     * the card.
     */
    @NonNull
    public static DialogAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the inflater returns the card itself rather than the parent,
        // which bind needs.
        View root = inflater.inflate(R.layout.dialog_advanced_settings, parent, false);
        // The root is attached by hand, so attachToParent true requires a non-null parent or
        // addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAdvancedSettingsBinding bind(@NonNull View rootView) {
        // id tracks the lookup in progress, so after a break it names the missing view for the
        // exception.
        int id;
        // Any null lookup breaks to the throw below and skips the rest. Example: if seekbar_idle
        // is absent, the close view, share button and countdown seek bar are found, the idle
        // lookup returns null, and the two text views are never searched.
        missingId: {
            id = R.id.btn_close;
            ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.btn_share_log;
            MaterialButton btnShareLog = ViewBindings.findChildViewById(rootView, id);
            if (btnShareLog == null) {
                break missingId;
            }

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

            id = R.id.tv_countdown_value;
            TextView tvCountdownValue = ViewBindings.findChildViewById(rootView, id);
            if (tvCountdownValue == null) {
                break missingId;
            }

            id = R.id.tv_idle_value;
            TextView tvIdleValue = ViewBindings.findChildViewById(rootView, id);
            if (tvIdleValue == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed; the cast throws ClassCastException if the
            // root view is not a CardView.
            return new DialogAdvancedSettingsBinding((CardView) rootView, btnClose, btnShareLog, seekbarCountdown,
                    seekbarIdle, tvCountdownValue, tvIdleValue);
        }
        // Converts the failed numeric id into its package:id/entry resource name so the message
        // says which view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
