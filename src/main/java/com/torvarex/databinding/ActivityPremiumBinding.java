/*
 * Binds the premium screen's layout, rooted at a ScrollView, to eighteen required child views: an
 * account section, two alternative account layouts, purchase and gift entries for four plan
 * lengths, and several text views. The static inflate methods build the layout and pass its root
 * to bind, which is also callable on a tree inflated elsewhere. bind looks the children up one at
 * a time in the constructor's parameter order and creates the binding only when every one is
 * found, so all public fields are non-null. When one is absent, nothing is constructed and a
 * NullPointerException carrying that view's resource name is thrown instead.
 */
package com.torvarex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvarex.R;

public final class ActivityPremiumBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout accountSection;

    /**
     * The btn fields are typed TextView, so bind only needs each found view to be assignable to
     * TextView; a Button would also pass, since Button extends TextView.
     */
    @NonNull
    public final TextView btnContactEmail;

    @NonNull
    public final TextView btnEditNickname;

    @NonNull
    public final TextView btnGiftCodeEntry;

    @NonNull
    public final TextView btnHalfyearBuy;

    @NonNull
    public final TextView btnHalfyearGift;

    @NonNull
    public final TextView btnLogin;

    @NonNull
    public final TextView btnMonthlyBuy;

    @NonNull
    public final TextView btnMonthlyGift;

    @NonNull
    public final TextView btnQuarterlyBuy;

    @NonNull
    public final TextView btnQuarterlyGift;

    @NonNull
    public final TextView btnYearlyBuy;

    @NonNull
    public final TextView btnYearlyGift;

    /**
     * Both account layouts are required by bind, so each must be present in the layout even though
     * only one state applies at a time.
     */
    @NonNull
    public final LinearLayout layoutLoggedIn;

    @NonNull
    public final LinearLayout layoutNotLoggedIn;

    @NonNull
    public final TextView tvAvatar;

    @NonNull
    public final TextView tvMemberBadge;

    @NonNull
    public final TextView tvNickname;

    /**
     * Private; bind is the only caller and passes each view after its null check, with the root
     * cast to ScrollView.
     */
    private ActivityPremiumBinding(@NonNull ScrollView rootView, @NonNull LinearLayout accountSection,
            @NonNull TextView btnContactEmail, @NonNull TextView btnEditNickname,
            @NonNull TextView btnGiftCodeEntry, @NonNull TextView btnHalfyearBuy, @NonNull TextView btnHalfyearGift,
            @NonNull TextView btnLogin, @NonNull TextView btnMonthlyBuy, @NonNull TextView btnMonthlyGift,
            @NonNull TextView btnQuarterlyBuy, @NonNull TextView btnQuarterlyGift, @NonNull TextView btnYearlyBuy,
            @NonNull TextView btnYearlyGift, @NonNull LinearLayout layoutLoggedIn,
            @NonNull LinearLayout layoutNotLoggedIn, @NonNull TextView tvAvatar, @NonNull TextView tvMemberBadge,
            @NonNull TextView tvNickname) {
        this.rootView = rootView;
        this.accountSection = accountSection;
        this.btnContactEmail = btnContactEmail;
        this.btnEditNickname = btnEditNickname;
        this.btnGiftCodeEntry = btnGiftCodeEntry;
        this.btnHalfyearBuy = btnHalfyearBuy;
        this.btnHalfyearGift = btnHalfyearGift;
        this.btnLogin = btnLogin;
        this.btnMonthlyBuy = btnMonthlyBuy;
        this.btnMonthlyGift = btnMonthlyGift;
        this.btnQuarterlyBuy = btnQuarterlyBuy;
        this.btnQuarterlyGift = btnQuarterlyGift;
        this.btnYearlyBuy = btnYearlyBuy;
        this.btnYearlyGift = btnYearlyGift;
        this.layoutLoggedIn = layoutLoggedIn;
        this.layoutNotLoggedIn = layoutNotLoggedIn;
        this.tvAvatar = tvAvatar;
        this.tvMemberBadge = tvMemberBadge;
        this.tvNickname = tvNickname;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating with no parent and no attachment.
     */
    @NonNull
    public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false so the inflater returns the layout's own root, not the
        // parent, which bind needs; the parent only lends layout parameters.
        View root = inflater.inflate(R.layout.activity_premium, parent, false);
        // Because the view is added by hand, attachToParent true with a null parent throws
        // NullPointerException from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPremiumBinding bind(@NonNull View rootView) {
        // id is rewritten before each lookup, so after a break it identifies the view that was not
        // found.
        int id;
        // Any break skips the return and lands on the exception after the block, so the search
        // stops at the first missing view. Example: if btn_login and tv_nickname are both absent,
        // the first six lookups succeed, btn_login returns null, the exception names btn_login and
        // tv_nickname is never searched.
        missingId: {
            id = R.id.account_section;
            LinearLayout accountSection = ViewBindings.findChildViewById(rootView, id);
            if (accountSection == null) {
                break missingId;
            }

            id = R.id.btn_contact_email;
            TextView btnContactEmail = ViewBindings.findChildViewById(rootView, id);
            if (btnContactEmail == null) {
                break missingId;
            }

            id = R.id.btn_edit_nickname;
            TextView btnEditNickname = ViewBindings.findChildViewById(rootView, id);
            if (btnEditNickname == null) {
                break missingId;
            }

            id = R.id.btn_gift_code_entry;
            TextView btnGiftCodeEntry = ViewBindings.findChildViewById(rootView, id);
            if (btnGiftCodeEntry == null) {
                break missingId;
            }

            id = R.id.btn_halfyear_buy;
            TextView btnHalfyearBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnHalfyearBuy == null) {
                break missingId;
            }

            id = R.id.btn_halfyear_gift;
            TextView btnHalfyearGift = ViewBindings.findChildViewById(rootView, id);
            if (btnHalfyearGift == null) {
                break missingId;
            }

            id = R.id.btn_login;
            TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnLogin == null) {
                break missingId;
            }

            id = R.id.btn_monthly_buy;
            TextView btnMonthlyBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnMonthlyBuy == null) {
                break missingId;
            }

            id = R.id.btn_monthly_gift;
            TextView btnMonthlyGift = ViewBindings.findChildViewById(rootView, id);
            if (btnMonthlyGift == null) {
                break missingId;
            }

            id = R.id.btn_quarterly_buy;
            TextView btnQuarterlyBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnQuarterlyBuy == null) {
                break missingId;
            }

            id = R.id.btn_quarterly_gift;
            TextView btnQuarterlyGift = ViewBindings.findChildViewById(rootView, id);
            if (btnQuarterlyGift == null) {
                break missingId;
            }

            id = R.id.btn_yearly_buy;
            TextView btnYearlyBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnYearlyBuy == null) {
                break missingId;
            }

            id = R.id.btn_yearly_gift;
            TextView btnYearlyGift = ViewBindings.findChildViewById(rootView, id);
            if (btnYearlyGift == null) {
                break missingId;
            }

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

            id = R.id.tv_avatar;
            TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
            if (tvAvatar == null) {
                break missingId;
            }

            id = R.id.tv_member_badge;
            TextView tvMemberBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvMemberBadge == null) {
                break missingId;
            }

            id = R.id.tv_nickname;
            TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
            if (tvNickname == null) {
                break missingId;
            }

            // Reached only when all eighteen lookups succeed; the cast throws ClassCastException
            // if the root view is not a ScrollView.
            return new ActivityPremiumBinding((ScrollView) rootView, accountSection, btnContactEmail,
                    btnEditNickname, btnGiftCodeEntry, btnHalfyearBuy, btnHalfyearGift, btnLogin, btnMonthlyBuy,
                    btnMonthlyGift, btnQuarterlyBuy, btnQuarterlyGift, btnYearlyBuy, btnYearlyGift, layoutLoggedIn,
                    layoutNotLoggedIn, tvAvatar, tvMemberBadge, tvNickname);
        }
        // Converts the failed numeric id into its package:id/entry resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
