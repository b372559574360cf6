/*
 * Covers the smaller screens and helpers: log sharing, the main screen's permission state and
 * request order, the about, privacy and uninstall flow, and the face guard status. Each test sets
 * up state in prefs or through TestSupport's grant helpers before launching the screen. It then
 * checks the screen's texts, visibilities and the intents it starts. Started intents are taken
 * from the shadow application one at a time with nextStarted, so each check sees them in launch
 * order.
 */
package com.torvarex

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.receiver.DeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun shareLogSendsTheLogTextThroughAChooser() {
        val settings = TestSupport.openSettings()
        click(settings, R.id.btn_share_log)
        val chooser = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the app's log, so it includes the entry MainActivity writes in
        // onCreate.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("MainActivity: onCreate"))
    }

    @Test
    fun mainScreenShowsAdminAndOverlayState() {
        TestSupport.pastOnboarding()
        // With admin off and overlay on, the permission card shows and the timer card stays hidden
        // until both are granted.
        TestSupport.grantAdminAndOverlay(admin = false, overlay = true)
        val main = TestSupport.launch()
        assertEquals("未激活", main.findViewById<TextView>(R.id.tv_admin_status).text)
        assertEquals("已授权", main.findViewById<TextView>(R.id.tv_overlay_status).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.card_permission).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.card_timer).visibility)
        // the missing admin is asked for at once
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, TestSupport.nextStarted()!!.action)

        TestSupport.grantAdminAndOverlay()
        val granted = TestSupport.launch()
        assertEquals("已激活", granted.findViewById<TextView>(R.id.tv_admin_status).text)
        assertEquals(View.GONE, granted.findViewById<View>(R.id.card_permission).visibility)
        assertEquals(View.VISIBLE, granted.findViewById<View>(R.id.card_timer).visibility)
    }

    @Test
    fun aDeniedNotificationOrOverlayIsNotAskedForAgainInALoop() {
        TestSupport.pastOnboarding()
        val main = TestSupport.launch()
        val request = shadowOf(main).lastRequestedPermission
        // The first request after onboarding is for POST_NOTIFICATIONS alone.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestSupport.idle()
        // the next step follows: the overlay settings screen
        val overlay = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        // Cancelling the overlay screen must not lead to it being opened again.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null)
        TestSupport.idle()
        // generateSequence stops at the first null, draining every activity started for result
        // after the cancel.
        val later = generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse(later.toString(), Settings.ACTION_MANAGE_OVERLAY_PERMISSION in later)
    }

    @Test
    fun uninstallRemovesTheAdminAndOpensTheSystemUninstall() {
        val main = TestSupport.launchMain()
        click(main, R.id.btn_about)
        val about = follow(AboutActivity::class.java)
        assertEquals("版本 1.0.0", about.findViewById<TextView>(R.id.tv_version).text)
        click(about, R.id.btn_privacy)
        val privacy = follow(PrivacyActivity::class.java)
        // The privacy screen loads a bundled asset page into its WebView, the first child of the
        // content view.
        assertEquals("file:///android_asset/privacy.html", shadowOf(privacy.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView).lastLoadedUrl)
        click(about, R.id.btn_uninstall)
        // Confirming removes device admin first, since an active admin blocks uninstalling, then
        // starts ACTION_DELETE for the package and closes the about screen.
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        assertFalse(dpm.isAdminActive(ComponentName(app, DeviceAdminReceiver::class.java)))
        val delete = TestSupport.nextStarted()!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.torvarex", delete.dataString)
        assertTrue(about.isFinishing)
    }

    @Test
    fun faceGuardStatusAndClear() {
        TestSupport.prefs("face_guard_prefs_v2").edit().putBoolean("has_registered", true).putInt("embedding_dim", 1)
            .putString("embedding_b64", "AACAPw==").commit()
        val settings = TestSupport.openSettings()
        assertEquals("状态：✅ 已注册人脸", settings.findViewById<TextView>(R.id.tv_face_status).text)
        click(settings, R.id.btn_face_clear)
        assertEquals("状态：未注册人脸", settings.findViewById<TextView>(R.id.tv_face_status).text)
    }
}
