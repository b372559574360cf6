/*
 * Drives the floating countdown window end to end under Robolectric. Each test starts from the
 * main or settings screen and lets TestSupport start the service that screen requested. It then
 * moves the clock with advance and checks the floating TextView, the windows, prefs and
 * broadcasts. The timer tests share one path: startFromMain picks the custom card, types the
 * minutes, taps start or parent mode and accepts the auto-restart consent dialog, and only then is
 * the requested FloatingWindowService created. Texts are read from the single TextView among the
 * service's windows, so a second TextView window would make floatView fail.
 */
package com.torvarex

import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.torvarex.TestSupport.advance
import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.TestSupport.prefs
import com.torvarex.TestSupport.windows
import com.torvarex.dialog.AdvancedSettingsDialog
import com.torvarex.service.FloatingWindowService
import com.torvarex.view.LockOverlay
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class CountdownTest {

    /**
     * Runs after every test so that services started during it are stopped before the next test
     * begins.
     */
    @After
    fun stopServices() = TestSupport.stopServices()

    /**
     * single() fails if the service shows no TextView window or more than one, so this also checks
     * that exactly one floating timer exists.
     */
    private fun floatView(service: FloatingWindowService) = windows(service).filterIsInstance<TextView>().single()

    /**
     * Reads every broadcast the app has sent so far, so counts add up across the whole test rather
     * than per step.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    /** Main screen with `minutes` typed in the custom box, started through the consent dialog. */
    private fun startFromMain(minutes: Int, parent: Boolean): MainActivity {
        val main = TestSupport.launchMain()
        click(main, R.id.card_custom)
        TestSupport.setText(main, R.id.et_custom_minutes, minutes.toString())
        // Parent mode and a plain start differ only in which button is tapped; the consent dialog
        // appears for both.
        click(main, if (parent) R.id.btn_parent_mode else R.id.btn_start_service)
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)   // AutoRestartConsent: 允许
        return main
    }

    @Test
    fun oneMinuteCountdownTurnsTheScreenOff() {
        val main = startFromMain(1, parent = false)
        // A plain start closes the main screen, while parent mode below keeps it open with its
        // buttons disabled.
        assertTrue(main.isFinishing)
        val service = TestSupport.startRequestedService().get()
        assertTrue(FloatingWindowService.isRunning())
        val float = floatView(service)
        assertEquals("01:00", float.text)
        // Time moves only through advance, so the text steps one second per second: 01:00 less 2 s
        // reads 00:58, and 60 more seconds pass the 58 that remain, ending at 00:00.
        advance(Duration.ofSeconds(2))
        assertEquals("00:58", float.text)
        advance(Duration.ofSeconds(60))
        assertEquals("00:00", float.text)
        // The screen-off step is checked through the debug log file the app writes in filesDir.
        assertTrue(File(app.filesDir, "debug_log.txt").readText().contains("ScreenOff: lockNow"))
        assertEquals(1, broadcasts("com.torvarex.ACTION_COUNTDOWN_FINISHED").size)
    }

    @Test
    fun parentModeLocksUntilTheRightPin() {
        // Strong parent mode and its PIN are set in prefs first, so a lock overlay is expected
        // when the minute ends.
        prefs("guard_state").edit().putBoolean("parent_strong_mode", true).putString("parent_lock_pin", "1234").commit()
        val main = startFromMain(1, parent = true)
        assertFalse(main.isFinishing)
        assertFalse(main.findViewById<View>(R.id.btn_start_service).isEnabled)
        val service = TestSupport.startRequestedService().get()
        // 61 s passes the one-minute countdown, so the LockOverlay window is up afterwards.
        advance(Duration.ofSeconds(61))
        val overlay = windows(service).filterIsInstance<LockOverlay>().single()
        assertFalse(main.findViewById<View>(R.id.btn_parent_mode).isEnabled)

        "9999".forEach { TestSupport.findByText(overlay, it.toString())!!.performClick() }
        assertEquals(View.VISIBLE, TestSupport.findByText(overlay, "密码错误，请重试")!!.visibility)
        "1234".forEach { TestSupport.findByText(overlay, it.toString())!!.performClick() }
        // Idling lets posted work run before the overlay's removal and the re-enabled main buttons
        // are checked.
        TestSupport.idle()
        assertTrue(windows(service).none { it is LockOverlay })
        assertTrue(main.findViewById<View>(R.id.btn_start_service).isEnabled)
        assertTrue(main.findViewById<View>(R.id.card_5_min).isEnabled)
    }

    @Test
    fun lockStatusReplyInBothStates() {
        prefs("guard_state").edit().putBoolean("allow_auto_restart", false).commit()
        // The service is started directly with no countdown running, so the first reply should
        // report unlocked.
        TestSupport.startService(Intent(app, FloatingWindowService::class.java))
        fun ask(): Boolean {
            app.sendBroadcast(Intent("com.torvarex.ACTION_REQUEST_LOCK_STATUS").setPackage(app.packageName))
            TestSupport.idle()
            // The extra defaults to true, so the first assertFalse passes only when the reply
            // carries an explicit false.
            return broadcasts("com.torvarex.ACTION_REPLY_LOCK_STATUS").last().getBooleanExtra("extra_is_locked", true)
        }
        assertFalse(ask())
        // A parent-mode countdown started by broadcast makes the next reply report locked.
        app.sendBroadcast(Intent("com.torvarex.ACTION_START_COUNTDOWN").setPackage(app.packageName)
            .putExtra("extra_timer_minutes", 5).putExtra("extra_parent_mode", true))
        TestSupport.idle()
        assertTrue(ask())
    }

    @Test
    fun stopTimerEndsOnlyTheCountdown() {
        startFromMain(3, parent = false)
        val service = TestSupport.startRequestedService().get()
        val main = TestSupport.launch()
        click(main, R.id.btn_stop_service)
        TestSupport.idle()
        // After stop the window stays and shows the idle symbol instead of a time.
        assertEquals("⏱", floatView(service).text)
        advance(Duration.ofMinutes(4))   // past the 3 minutes, before the 8-minute smart countdown
        assertTrue(broadcasts("com.torvarex.ACTION_COUNTDOWN_FINISHED").isEmpty())
        assertTrue(FloatingWindowService.isRunning())
    }

    @Test
    fun sizeButtonsResizeTheFloatingWindowAtOnce() {
        startFromMain(5, parent = false)
        val service = TestSupport.startRequestedService().get()
        val main = TestSupport.launch()
        click(main, R.id.btn_size_small)
        val density = service.resources.displayMetrics.density
        // The small size is 50 dp, stored in float_settings and applied to the window width in
        // pixels at once: at density 2.0 the width is 100.
        assertEquals((50 * density).toInt(), floatView(service).layoutParams.width)
        assertEquals(50, prefs("float_settings").getInt("float_size_dp", 0))
    }

    @Test
    fun popupPicksATimeAndExitClosesTheWindow() {
        startFromMain(5, parent = false)
        val controller = TestSupport.startRequestedService()
        val service = controller.get()
        // A tap on the floating view opens a PopupWindow; the choice inside sets the countdown,
        // here to 15:00.
        floatView(service).performClick()
        val popup = shadowOf(app).latestPopupWindow
        TestSupport.findByText(popup.contentView, "15 分钟")!!.performClick()
        assertEquals("15:00", floatView(service).text)
        floatView(service).performClick()
        TestSupport.findByText(shadowOf(app).latestPopupWindow.contentView, "退出悬浮窗")!!.performClick()
        // The exit entry removes the window and makes the service stop itself.
        assertTrue(windows(service).none { it is TextView && it.text == "15:00" })
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun longPressOpensTheSettingsDialogAndItSharesTheLog() {
        startFromMain(5, parent = false)
        val service = TestSupport.startRequestedService().get()
        floatView(service).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AdvancedSettingsDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_share_log).performClick()
        val chooser = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser is started from the service's dialog, and a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity; the dialog closes after the tap.
        assertTrue(chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun smartCountdownUsesTheSeekBarsAfterIdle() {
        val settings = TestSupport.openSettings()
        // setProgressInternal with fromUser true makes the seek bar report a user change to its
        // listener, whereas setProgress would report fromUser false.
        fun drag(id: Int, progress: Int) = ReflectionHelpers.callInstanceMethod<Any>(
            settings.findViewById(id), "setProgressInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, progress),
            ClassParameter.from(Boolean::class.javaPrimitiveType, true),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false)
        )
        drag(R.id.seekbar_idle, 1)
        drag(R.id.seekbar_countdown, 2)
        // Both bars map progress p to p + 1 minutes: idle progress 1 shows 2 minutes, and
        // countdown progress 2 stores 3.
        assertEquals("2分钟", settings.findViewById<TextView>(R.id.tv_idle_value).text)
        assertEquals(3, prefs("smart_timer_settings").getInt("countdown_minutes", 0))

        app.startForegroundService(Intent(app, FloatingWindowService::class.java))
        val service = TestSupport.startRequestedService().get()
        val float = floatView(service)
        advance(Duration.ofSeconds(90))
        // An ACTION_OUTSIDE touch at 90 s counts as activity and restarts the idle wait.
        float.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        advance(Duration.ofSeconds(90))
        // 90 s after the touch is still under the 2-minute idle limit, so no countdown has
        // started; 30 s more reaches 120 s and the 3-minute countdown starts at 03:00.
        assertEquals("⏱", float.text)
        advance(Duration.ofSeconds(30))
        assertEquals("03:00", float.text)
    }

    @Test
    fun parentStrongModeNeedsAFourDigitPin() {
        val settings = TestSupport.openSettings()
        val strong = settings.findViewById<Switch>(R.id.switch_parent_strong)
        strong.isChecked = true
        // Checking the switch opens a PIN dialog; a three-digit PIN is rejected and the switch
        // springs back off.
        TestSupport.findEditText(ShadowDialog.getLatestDialog().window!!.decorView).setText("123")
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(strong.isChecked)
        strong.isChecked = true
        // Cancelling the dialog also leaves the switch off.
        TestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(strong.isChecked)
        strong.isChecked = true
        TestSupport.findEditText(ShadowDialog.getLatestDialog().window!!.decorView).setText("4321")
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(strong.isChecked)
        // A four-digit PIN is stored in guard_state and opens PinGuideActivity.
        assertEquals("4321", prefs("guard_state").getString("parent_lock_pin", null))
        assertNotNull(follow(PinGuideActivity::class.java))

        val autoRestart = settings.findViewById<Switch>(R.id.switch_auto_restart)
        // The auto-restart switch writes its state straight to guard_state.
        autoRestart.isChecked = true
        assertTrue(prefs("guard_state").getBoolean("allow_auto_restart", false))
    }
}
