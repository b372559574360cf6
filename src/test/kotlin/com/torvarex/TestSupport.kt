package com.torvarex

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvarex.receiver.DeviceAdminReceiver
import com.torvarex.service.FloatingWindowService
import org.robolectric.android.controller.ServiceController
import com.torvarex.stubs.StandInServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Shared test plumbing: one stand-in server per JVM, app launch as Android does it, waiting for background work. */
object TestSupport {
    val server: StandInServer by lazy { StandInServer().start().also { StandInServer.pointAppAt(it.baseUrl) } }

    val app: Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Runs the main looper until [cond] holds (background threads post their results there). */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("condition not met within $timeoutMs ms")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Presses a button of the newest dialog (framework or AppCompat AlertDialog) and runs its handler. */
    fun pressDialogButton(which: Int) {
        when (val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            else -> error("no alert dialog: $d")
        }
        idle()
    }

    /** Logs the app in as [phone] with an account the stand-in server holds. */
    fun loggedInAs(phone: String, password: String = "secret12"): String {
        server.passwords[phone] = password
        val token = "test-token-$phone"
        server.tokens[token] = phone
        com.torvarex.util.MemberApiService.saveLogin(app, phone, token)
        return token
    }

    /** Plays Android's part: creates the service from the intent the app last sent to startForegroundService. */
    fun startRequestedService(): ServiceController<FloatingWindowService> {
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        return startService(intent)
    }

    private val services = mutableListOf<ServiceController<FloatingWindowService>>()

    /** Creates the service and, given an intent, starts it with that intent. */
    fun startService(intent: Intent?): ServiceController<FloatingWindowService> =
        Robolectric.buildService(FloatingWindowService::class.java, intent).create()
            .also { if (intent != null) it.startCommand(0, 1); services.add(it); idle() }

    /** The service's running flag is static and outlives a test: destroy what each test started. */
    fun stopServices() {
        services.forEach { runCatching { it.destroy() } }
        services.clear()
    }

    /** The windows a context has added through its WindowManager (floating window, overlays, popups). */
    fun windows(context: Context): List<View> =
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(
            context.getSystemService(Context.WINDOW_SERVICE)
        ).views

    fun advance(duration: java.time.Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun grantAdminAndOverlay(admin: Boolean = true, overlay: Boolean = true) {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val component = ComponentName(app, DeviceAdminReceiver::class.java)
        if (admin) shadowOf(dpm).setActiveAdmin(component)
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Launches the manifest's launcher activity the way Android does. */
    fun launch(): Activity {
        server
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(MainActivity::class.java, intent)
    }

    /** An installed app whose onboarding and privacy consent are done. */
    fun pastOnboarding() {
        prefs("timer_prefs").edit().putBoolean("onboarding_done", true).putBoolean("privacy_agreed", true).commit()
    }

    /** An installed app past onboarding and privacy consent, permissions granted. */
    fun launchMain(): MainActivity {
        server
        pastOnboarding()
        grantAdminAndOverlay()
        return launch() as MainActivity
    }

    /** Advanced settings, opened from the main screen's button. */
    fun openSettings(): AdvancedSettingsActivity {
        click(launchMain(), R.id.btn_advanced_settings)
        return follow(AdvancedSettingsActivity::class.java)
    }

    /** Starts the activity the app last asked Android to start, and checks its class. */
    fun <T : Activity> follow(cls: Class<T>): T {
        val next = shadowOf(app).nextStartedActivity ?: error("no activity was started")
        check(next.component?.className == cls.name) { "expected ${cls.name}, got ${next.component}" }
        return start(cls, next)
    }

    /** Android skips onStart/onResume for an activity that finished in onCreate; Robolectric's setup() would not. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent): T {
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun click(activity: Activity, id: Int) {
        check(activity.findViewById<View>(id).performClick()) { "view not clickable" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun setText(activity: Activity, id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)

    fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    /** All texts under a view, for finding on-screen words. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun findEditText(v: View): android.widget.EditText = when (v) {
        is android.widget.EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { runCatching { findEditText(v.getChildAt(it)) }.getOrNull() }
            ?: error("no EditText")
        else -> error("no EditText")
    }

    fun findByText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findByText(v.getChildAt(it), text) }
        else -> null
    }
}
