/*
 * Binds the privacy consent layout, rooted at a LinearLayout, to four required children: an agree
 * button, an agree checkbox, a disagree text view and a WebView. inflate builds the layout and
 * passes its root to bind; bind checks each child in turn and returns a binding only when all four
 * exist, otherwise it throws a NullPointerException naming the first absent id.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

/**
 * The binding holds the button and checkbox side by side but does not link them; any rule tying
 * the button to the checkbox's state has to be applied by whoever uses these fields.
 */
public final class ActivityPrivacyConsentBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnAgree;

    @NonNull
    public final CheckBox cbAgree;

    @NonNull
    public final TextView tvDisagree;

    @NonNull
    public final WebView webPrivacy;

    /**
     * Private; only bind calls it, after every view has passed its null check.
     */
    private ActivityPrivacyConsentBinding(@NonNull LinearLayout rootView, @NonNull Button btnAgree,
            @NonNull CheckBox cbAgree, @NonNull TextView tvDisagree, @NonNull WebView webPrivacy) {
        this.rootView = rootView;
        this.btnAgree = btnAgree;
        this.cbAgree = cbAgree;
        this.tvDisagree = tvDisagree;
        this.webPrivacy = webPrivacy;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPrivacyConsentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPrivacyConsentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the inflater returns the layout's root for bind; when
        // attachToParent is true the root is added by hand, so parent must then be non-null.
        View root = inflater.inflate(R.layout.activity_privacy_consent, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPrivacyConsentBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run agree button, checkbox, disagree text, WebView. Example: if web_privacy is
        // missing, the first three are found, the last returns null, the break reaches the throw
        // and its name ends the message.
        missingId: {
            id = R.id.btn_agree;
            Button btnAgree = ViewBindings.findChildViewById(rootView, id);
            if (btnAgree == null) {
                break missingId;
            }

            id = R.id.cb_agree;
            CheckBox cbAgree = ViewBindings.findChildViewById(rootView, id);
            if (cbAgree == null) {
                break missingId;
            }

            id = R.id.tv_disagree;
            TextView tvDisagree = ViewBindings.findChildViewById(rootView, id);
            if (tvDisagree == null) {
                break missingId;
            }

            id = R.id.web_privacy;
            WebView webPrivacy = ViewBindings.findChildViewById(rootView, id);
            if (webPrivacy == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root view is not a LinearLayout.
            return new ActivityPrivacyConsentBinding((LinearLayout) rootView, btnAgree, cbAgree, tvDisagree,
                    webPrivacy);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
