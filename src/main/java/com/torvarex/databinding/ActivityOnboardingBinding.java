/*
 * Wraps the onboarding screen's view tree in one object that exposes its root and twelve required
 * child views as final fields. Callers either pass a LayoutInflater to inflate, which builds the
 * layout resource and hands the result to bind, or call bind directly on a tree they already hold.
 * bind looks up every child id in a fixed order and constructs the object only after all twelve
 * are found, so no field is ever null afterwards. The first id that cannot be found stops the
 * lookup and raises a NullPointerException naming that id.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

public final class ActivityOnboardingBinding implements ViewBinding {
    /**
     * Kept private and returned by getRoot; it is the same view object that bind received, after a
     * cast to ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnAction;

    @NonNull
    public final View dot1;

    @NonNull
    public final View dot2;

    @NonNull
    public final View dot3;

    @NonNull
    public final LinearLayout dotsLayout;

    @NonNull
    public final ScrollView guideScroll;

    @NonNull
    public final ImageView ivGuide;

    @NonNull
    public final TextView ivIcon;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final TextView tvGuideHint;

    @NonNull
    public final TextView tvSecondary;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private, so instances come only from bind, which has already checked every argument against
     * null.
     */
    private ActivityOnboardingBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAction,
            @NonNull View dot1, @NonNull View dot2, @NonNull View dot3, @NonNull LinearLayout dotsLayout,
            @NonNull ScrollView guideScroll, @NonNull ImageView ivGuide, @NonNull TextView ivIcon,
            @NonNull TextView tvDescription, @NonNull TextView tvGuideHint, @NonNull TextView tvSecondary,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnAction = btnAction;
        this.dot1 = dot1;
        this.dot2 = dot2;
        this.dot3 = dot3;
        this.dotsLayout = dotsLayout;
        this.guideScroll = guideScroll;
        this.ivGuide = ivGuide;
        this.ivIcon = ivIcon;
        this.tvDescription = tvDescription;
        this.tvGuideHint = tvGuideHint;
        this.tvSecondary = tvSecondary;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the layout's root gets no layout
     * parameters from a parent.
     */
    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false so LayoutInflater returns the layout's own root rather than
        // the parent, which is what bind must receive; a non-null parent still supplies layout
        // parameters.
        View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
        // Attaching is done by hand here, so attachToParent true needs a non-null parent or
        // addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityOnboardingBinding bind(@NonNull View rootView) {
        // id always holds the id being tried, so when the block is left early it still names the
        // view that was missing.
        int id;
        // Each break jumps past the return below straight to the exception, so the lookups stop at
        // the first null. Example: if dot2 and tvTitle are both absent, btnAction and dot1 are
        // found, the dot2 lookup returns null, and the message names dot2 while tvTitle is never
        // searched.
        missingId: {
            id = R.id.btnAction;
            Button btnAction = ViewBindings.findChildViewById(rootView, id);
            if (btnAction == null) {
                break missingId;
            }

            id = R.id.dot1;
            View dot1 = ViewBindings.findChildViewById(rootView, id);
            if (dot1 == null) {
                break missingId;
            }

            id = R.id.dot2;
            View dot2 = ViewBindings.findChildViewById(rootView, id);
            if (dot2 == null) {
                break missingId;
            }

            id = R.id.dot3;
            View dot3 = ViewBindings.findChildViewById(rootView, id);
            if (dot3 == null) {
                break missingId;
            }

            id = R.id.dotsLayout;
            LinearLayout dotsLayout = ViewBindings.findChildViewById(rootView, id);
            if (dotsLayout == null) {
                break missingId;
            }

            id = R.id.guideScroll;
            ScrollView guideScroll = ViewBindings.findChildViewById(rootView, id);
            if (guideScroll == null) {
                break missingId;
            }

            id = R.id.ivGuide;
            ImageView ivGuide = ViewBindings.findChildViewById(rootView, id);
            if (ivGuide == null) {
                break missingId;
            }

            id = R.id.ivIcon;
            TextView ivIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivIcon == null) {
                break missingId;
            }

            id = R.id.tvDescription;
            TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvDescription == null) {
                break missingId;
            }

            id = R.id.tvGuideHint;
            TextView tvGuideHint = ViewBindings.findChildViewById(rootView, id);
            if (tvGuideHint == null) {
                break missingId;
            }

            id = R.id.tvSecondary;
            TextView tvSecondary = ViewBindings.findChildViewById(rootView, id);
            if (tvSecondary == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Reached only when all twelve lookups succeed; the cast throws ClassCastException if
            // the root view is not a ConstraintLayout.
            return new ActivityOnboardingBinding((ConstraintLayout) rootView, btnAction, dot1, dot2, dot3, dotsLayout,
                    guideScroll, ivGuide, ivIcon, tvDescription, tvGuideHint, tvSecondary, tvTitle);
        }
        // Turns the numeric id into its resource name, in the package:id/entry form, so the
        // message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
