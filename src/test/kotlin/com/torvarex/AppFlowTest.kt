/*
 * Walks the start-up flow under Robolectric. MainActivity forwards to onboarding until onboarding
 * is done, and to privacy consent until consent is given. Onboarding advances as the admin and
 * overlay grants appear, and the main screen stores the chosen timer length. TestSupport fakes the
 * grants, follows each activity that is started and reads the timer_prefs preferences.
 */
package com.torvarex

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import com.google.android.material.textfield.TextInputEditText
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.TestSupport.latestToast
import com.torvarex.TestSupport.prefs
import com.torvarex.activity.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.admin.DevicePolicyManager
import android.provider.Settings
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {

    @Test
    fun firstRunGoesThroughOnboardingAndConsentToTheMainScreen() {
        TestSupport.grantAdminAndOverlay(admin = false, overlay = false)
        // With no grants and no onboarding flag, MainActivity finishes at once and hands off to
        // onboarding.
        val main = TestSupport.launch()
        assertTrue(main.isFinishing)
        val onboarding = follow(OnboardingActivity::class.java)
        assertEquals(onboarding.getString(R.string.onboarding_step1_title), onboarding.findViewById<TextView>(R.id.tvTitle).text)
        // The first press of the secondary action shows the guide, and after two more presses the
        // onboarding flag is saved.
        click(onboarding, R.id.tvSecondary)
        assertEquals(View.VISIBLE, onboarding.findViewById<View>(R.id.guideScroll).visibility)
        click(onboarding, R.id.tvSecondary)
        click(onboarding, R.id.tvSecondary)
        assertTrue(prefs("timer_prefs").getBoolean("onboarding_done", false))

        // The next MainActivity still finishes, because consent has not yet been given.
        val again = follow(MainActivity::class.java)
        assertTrue(again.isFinishing)
        val consent = follow(PrivacyConsentActivity::class.java)
        consent.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        click(consent, R.id.btn_agree)
        // Grants are supplied before the last launch, so the final MainActivity stays open and
        // shows its timer card.
        TestSupport.grantAdminAndOverlay()
        val home = follow(MainActivity::class.java)
        assertFalse(home.isFinishing)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.card_timer).visibility)
    }

    @Test
    fun onboardingStepsAdvanceOnceEachGrantIsThere() {
        TestSupport.grantAdminAndOverlay(admin = false, overlay = false)
        TestSupport.launch()
        // Onboarding is built from the Intent that MainActivity started, using a controller so
        // that pause and resume can be driven.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, TestSupport.nextStarted()).setup()
        val title = onboarding.get().findViewById<TextView>(R.id.tvTitle)
        click(onboarding.get(), R.id.btnAction)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, TestSupport.nextStarted()!!.action)
        // Resuming without the grant keeps step 1. The step is worked out again on each resume, so
        // granting admin moves to step 2, and granting overlay then moves to step 3.
        onboarding.pause().resume()
        assertEquals(onboarding.get().getString(R.string.onboarding_step1_title), title.text)
        TestSupport.grantAdminAndOverlay(admin = true, overlay = false)
        onboarding.pause().resume()
        assertEquals(onboarding.get().getString(R.string.onboarding_step2_title), title.text)
        click(onboarding.get(), R.id.btnAction)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, TestSupport.nextStarted()!!.action)
        ShadowSettings.setCanDrawOverlays(true)
        onboarding.pause().resume()
        assertEquals(onboarding.get().getString(R.string.onboarding_step3_title), title.text)
    }

    @Test
    fun agreeWithoutTheTickStaysOnTheConsentScreen() {
        TestSupport.grantAdminAndOverlay()
        // Onboarding is marked done, so the launch goes straight to consent.
        prefs("timer_prefs").edit().putBoolean("onboarding_done", true).commit()
        TestSupport.launch()
        val consent = follow(PrivacyConsentActivity::class.java)
        click(consent, R.id.btn_agree)
        // Pressing agree without the tick shows a toast and saves nothing.
        assertEquals("请先勾选「我已阅读并同意《隐私政策》」", latestToast())
        assertFalse(prefs("timer_prefs").getBoolean("privacy_agreed", false))
        assertFalse(consent.isFinishing)
    }

    @Test
    fun timeCardsAndCustomMinutesAreSaved() {
        val main = TestSupport.launchMain()
        click(main, R.id.card_15_min)
        // A preset card saves its minutes straight away.
        assertEquals(15, prefs("timer_prefs").getInt("last_minutes", 0))

        click(main, R.id.card_custom)
        val box = main.findViewById<TextInputEditText>(R.id.et_custom_minutes)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layout_custom_time).visibility)
        box.setText("25")
        box.clearFocus()
        // Custom minutes are saved when the box loses focus.
        assertEquals(25, prefs("timer_prefs").getInt("last_minutes", 0))

        box.requestFocus(); box.setText("0"); box.clearFocus()
        // 0 is refused: the box reverts to the last saved value of 25, and the preference keeps
        // 25.
        assertEquals("25", box.text.toString())
        assertEquals(25, prefs("timer_prefs").getInt("last_minutes", 0))

        box.requestFocus(); box.setText(""); box.clearFocus()
        // An empty box stays empty but does not overwrite the saved 25.
        assertEquals("", box.text.toString())
        assertEquals(25, prefs("timer_prefs").getInt("last_minutes", 0))
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
