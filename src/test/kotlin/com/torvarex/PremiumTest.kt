package com.torvarex

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tencent.mm.opensdk.modelpay.PayResp
import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.TestSupport.latestToast
import com.torvarex.TestSupport.server
import com.torvarex.TestSupport.setText
import com.torvarex.TestSupport.waitUntil
import com.torvarex.util.PremiumHelper
import com.torvarex.wxapi.WXPayEntryActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PremiumTest {

    /**
     * launchMain marks onboarding and consent as done and grants permissions. follow then fails
     * unless the last activity started is PremiumActivity.
     */
    private fun openPremium(): PremiumActivity {
        val settings = TestSupport.openSettings()
        click(settings, R.id.membership_entry)
        return follow(PremiumActivity::class.java)
    }

    /** Picks a channel in the pay-method list: 0 Alipay, 1 WeChat Pay. */
    private fun pickChannel(which: Int) {
        // The cast needs the pay-method chooser to be the newest dialog, and an AppCompat one.
        // performItemClick with a real item view fires its click listener, and idle runs whatever
        // that listener posted.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
        TestSupport.idle()
    }

    @Test
    fun buyingLoggedOutGoesToLogin() {
        // No loggedInAs call here, so the buy button has no session and is expected to hand off to
        // LoginActivity.
        val premium = openPremium()
        click(premium, R.id.btn_quarterly_buy)
        assertNotNull(follow(LoginActivity::class.java))
    }

    @Test
    fun alipayPurchaseCreatesAnOrderThatStaysUnpaid() {
        TestSupport.loggedInAs("13600000001")
        val premium = openPremium()
        // Waits for the free-user badge so that the purchase starts from a screen that has already
        // shown the non-member state.
        waitUntil { premium.findViewById<TextView>(R.id.tv_member_badge).text == "免费用户" }
        click(premium, R.id.btn_monthly_buy)
        pickChannel(0)
        waitUntil { latestToast()?.startsWith("支付失败：") == true }
        // single both picks this test's order out of the shared server and asserts there is
        // exactly one.
        val order = server.orders.values.single { it.phone == "13600000001" }
        assertEquals("monthly" to "alipay", order.plan to order.channel)
        assertFalse(order.paid)
        assertFalse(PremiumHelper.isPremium(app))
    }

    @Test
    fun giftPurchaseUsesTheGiftPlanKey() {
        TestSupport.loggedInAs("13600000002")
        val premium = openPremium()
        click(premium, R.id.btn_yearly_gift)
        pickChannel(0)
        waitUntil { latestToast()?.startsWith("支付失败：") == true }
        // The gift button sends the gift_ prefixed plan key, which the server accepts because it
        // strips that prefix before looking up the months.
        assertEquals("gift_yearly", server.orders.values.single { it.phone == "13600000002" }.plan)
        assertFalse(PremiumHelper.isPremium(app))
    }

    @Test
    fun wechatIsNotInstalledAndItsEntryActivityDeliversEachResult() {
        TestSupport.loggedInAs("13600000003")
        val premium = openPremium()
        // Repeats the whole purchase for each answer; channel 1 is WeChat Pay.
        fun payWithWechatThenAnswer(errCode: Int): String? {
            click(premium, R.id.btn_halfyear_buy)
            pickChannel(1)
            assertEquals("微信未安装或版本过低", latestToast())
            // WXPayEntryActivity is built directly, the way the WeChat client would open it, and
            // fed a PayResp. Code -2 gives the cancel toast, -1 a failure toast carrying the code,
            // and 0 success.
            val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
            entry.onResp(PayResp().apply { this.errCode = errCode })
            assertTrue(entry.isFinishing)
            return latestToast()
        }
        assertEquals("已取消支付", payWithWechatThenAnswer(-2))
        assertEquals("支付失败：微信支付失败(-1)", payWithWechatThenAnswer(-1))
        assertEquals("支付成功", payWithWechatThenAnswer(0))
        // After three delivered results, no payment callback is left registered.
        assertNull(com.torvarex.util.PaymentHelper.currentCallback)
        // With WeChat not installed, no order is ever created for this phone.
        assertTrue(server.orders.values.none { it.phone == "13600000003" })
    }

    @Test
    fun giftQrShowsACodeAndOnlyTheServerCanRedeem() {
        TestSupport.loggedInAs("13600000004")
        val premium = openPremium()
        click(premium, R.id.btn_gift_code_entry)
        val gift = follow(GiftQrActivity::class.java)
        assertEquals(10, gift.findViewById<TextView>(R.id.tv_gift_code).text.length)
        assertNotNull((gift.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap)

        click(gift, R.id.btn_redeem)
        assertEquals("请输入礼品码", latestToast())
        // The code shown on screen was never written to server.giftCodes, so the server rejects it
        // and the activity stays open.
        setText(gift, R.id.et_redeem_code, gift.findViewById<TextView>(R.id.tv_gift_code).text.toString())
        click(gift, R.id.btn_redeem)
        waitUntil { latestToast() == "礼品码无效或已被使用" }
        assertFalse(gift.isFinishing)
        assertFalse(PremiumHelper.isPremium(app))

        // The server trims, uppercases and removes the code when it is redeemed, so it works only
        // once; gift_monthly adds one month.
        server.giftCodes["PAIDGIFT23"] = "gift_monthly"   // as a paid gift order would have issued it
        setText(gift, R.id.et_redeem_code, "PAIDGIFT23")
        click(gift, R.id.btn_redeem)
        waitUntil { gift.isFinishing }
        assertTrue(latestToast()!!.startsWith("兑换成功"))
        assertTrue(PremiumHelper.isPremium(app))
    }

    @Test
    fun expiryReminderRenewOpensPremiumOncePerDay() {
        // 40 hours is 1.67 days, and remaining days round up to 2, which is what the notification
        // text shows.
        PremiumHelper.activatePremium(app, TimeUnit.HOURS.toMillis(40))
        TestSupport.launchMain()
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertNotNull(follow(PremiumActivity::class.java))
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        assertEquals("您的会员还有 2 天到期，点击续费",
            org.robolectric.Shadows.shadowOf(nm).getNotification(2001).extras.getString("android.text"))
        // A second launch on the same day must add no new reminder dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        TestSupport.launch()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun trialAndExpiryRules() {
        // Three trials succeed and the fourth is refused.
        assertTrue(PremiumHelper.requirePremium(app, "家人守护"))
        assertTrue(PremiumHelper.requirePremium(app, "家人守护"))
        assertTrue(PremiumHelper.requirePremium(app, "家人守护"))
        assertFalse(PremiumHelper.requirePremium(app, "家人守护"))
        assertEquals(0, PremiumHelper.getRemainingTrials(app))

        PremiumHelper.activatePremium(app, TimeUnit.DAYS.toMillis(5))
        assertEquals(5, PremiumHelper.getRemainingDays(app))
        assertFalse(PremiumHelper.shouldRemindExpiry(app))
        // One hour left gives 1 day, because partial days round up, and it falls inside the
        // reminder window, while 5 days does not.
        PremiumHelper.activatePremium(app, TimeUnit.HOURS.toMillis(1))
        assertEquals(1, PremiumHelper.getRemainingDays(app))
        assertTrue(PremiumHelper.shouldRemindExpiry(app))
        PremiumHelper.markExpiryReminded(app)
        assertFalse(PremiumHelper.shouldRemindExpiry(app))

        // A negative duration gives an already expired record, which reading the status clears, so
        // the remaining days fall back to -1.
        PremiumHelper.activatePremium(app, -1)
        assertFalse(PremiumHelper.isPremium(app))
        assertEquals(-1, PremiumHelper.getRemainingDays(app))   // the expired record was cleared
    }
}
