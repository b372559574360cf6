/*
 * Checks the elder guard: turning it on from the settings screen, the accelerometer crash check in
 * FloatingWindowService, the alert screen, family alert notifications and restart behaviour. Some
 * tests walk the settings switch through the location permission, the emergency-phone dialog and
 * the auto-restart consent. Others start the service directly with the elder guard type after
 * adding an accelerometer to the shadow SensorManager. Server-backed steps run on background
 * threads against TestSupport's server, so those tests wait with waitUntil rather than relying on
 * idle alone. State lives in the guard_state and premium_prefs_v2 preferences, which tests preset
 * or read back.
 */
package com.torvarex

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.widget.Switch
import android.widget.TextView
import com.torvarex.TestSupport.app
import com.torvarex.TestSupport.click
import com.torvarex.TestSupport.follow
import com.torvarex.TestSupport.latestToast
import com.torvarex.TestSupport.prefs
import com.torvarex.TestSupport.server
import com.torvarex.TestSupport.waitUntil
import com.torvarex.service.EmergencyAlertActivity
import com.torvarex.service.FloatingWindowService
import com.torvarex.util.FamilyManager
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ElderGuardTest {

    @After
    fun stopServices() = TestSupport.stopServices()

    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Answers the activity's last runtime-permission request as the system dialog would. */
    private fun answerPermission(activity: Activity, granted: Boolean) {
        // Only the last request is answered; an earlier unanswered request would stay pending.
        val request = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow application first makes later checkSelfPermission calls agree
        // with the result passed below.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer, one entry per name.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        TestSupport.idle()
    }

    private fun startElderService(): FloatingWindowService {
        // The shadow SensorManager has no sensors until one is added, so without this the service
        // finds no accelerometer and registers no listener.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        return TestSupport.startService(Intent(app, FloatingWindowService::class.java).putExtra("extra_guard_type", "elder")).get()
    }

    @Test
    fun elderSwitchWithATrialAsksLocationPhoneAndConsentThenGuards() {
        val settings = TestSupport.openSettings()
        settings.findViewById<Switch>(R.id.switch_elder_mode).isChecked = true
        // The first thing the switch asks for is the location permission, granted here.
        answerPermission(settings, granted = true)
        val phoneDialog = ShadowDialog.getLatestDialog()
        // A preset button fills the phone field, as the next assertion shows.
        TestSupport.findByText(phoneDialog.window!!.decorView, "🚑 120")!!.performClick()
        assertEquals("120", TestSupport.findEditText(phoneDialog.window!!.decorView).text.toString())
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)   // AutoRestartConsent
        assertEquals("120", prefs("guard_state").getString("emergency_phone", null))
        assertTrue(prefs("guard_state").getBoolean("elder_mode", false))
        // Turning the guard on uses one trial, leaving 2.
        assertEquals(2, com.torvarex.util.PremiumHelper.getRemainingTrials(app))

        startElderServiceFromApp()
        // Exactly one sensor listener shows that the started service is guarding.
        assertEquals(1, shadowOf(sensorManager).listeners.size)
    }

    private fun startElderServiceFromApp() {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // Takes the service intent the settings screen started, which must carry the elder guard
        // type.
        val intent = shadowOf(app).nextStartedService!!
        assertEquals("elder", intent.getStringExtra("extra_guard_type"))
        TestSupport.startService(intent)
    }

    @Test
    fun elderSwitchWithoutTrialsTurnsBackOff() {
        // With trial_count preset to 3 no trial remains, so the switch turns itself back off,
        // shows the members-only toast and starts no service.
        prefs("premium_prefs_v2").edit().putInt("trial_count", 3).commit()
        val settings = TestSupport.openSettings()
        val switch = settings.findViewById<Switch>(R.id.switch_elder_mode)
        switch.isChecked = true
        assertFalse(switch.isChecked)
        assertEquals("家人守护 需要付费会员", latestToast())
        assertTrue(shadowOf(app).nextStartedService == null)
    }

    @Test
    fun aMemberWhoTurnsTheAutoOpenedGuardOffKeepsItOffAfterAResume() {
        TestSupport.loggedInAs("13800000030")
        // A membership with a far end date makes the settings screen switch the guard on by
        // itself, which the waitUntil below observes.
        server.memberships["13800000030"] = "2099-12-31"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(TestSupport.launchMain(), R.id.btn_advanced_settings)
        val settings = org.robolectric.Robolectric.buildActivity(AdvancedSettingsActivity::class.java, TestSupport.nextStarted()).setup()
        waitUntil { prefs("guard_state").getBoolean("elder_mode", false) }
        val switch = settings.get().findViewById<Switch>(R.id.switch_elder_mode)
        assertTrue(switch.isChecked)
        // Turning the switch off writes elder_mode false at once.
        switch.isChecked = false
        assertFalse(prefs("guard_state").getBoolean("elder_mode", true))

        // a new end date shows when the resumed screen's membership answer has been handled
        server.memberships["13800000030"] = "2098-12-31"
        // Pausing and resuming fetches the membership again; the changed, earlier end date marks
        // that this second answer has been stored.
        settings.pause().resume()
        // premium_expiry drops below the cutoff only after the second answer is handled, so the
        // checks that follow see the state after the resume and not before it.
        waitUntil { prefs("premium_prefs_v2").getLong("premium_expiry", 0) < java.time.LocalDate.of(2099, 6, 1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() }
        assertFalse(prefs("guard_state").getBoolean("elder_mode", true))
        assertFalse(switch.isChecked)
    }

    @Test
    fun changePhoneAndTestAlarm() {
        val settings = TestSupport.openSettings()
        click(settings, R.id.btn_change_phone)
        // The new emergency number is saved through the dialog and shown on the screen; the test
        // alarm then shows it on the alert's custom call button.
        TestSupport.findEditText(ShadowDialog.getLatestDialog().window!!.decorView).setText("13812345678")
        TestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("13812345678", settings.findViewById<TextView>(R.id.tv_current_phone).text)

        click(settings, R.id.btn_test_alarm)
        val alert = follow(EmergencyAlertActivity::class.java)
        assertEquals("🧪 测试告警", alert.findViewById<TextView>(R.id.alert_message).text)
        assertEquals("📞 拨打紧急联系人 13812345678", alert.findViewById<TextView>(R.id.btn_call_custom).text)
    }

    @Test
    fun collisionOpensTheAlertAndReportsTheEventWithItsLocation() {
        TestSupport.loggedInAs("13800000010")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last known GPS location is set before the service starts so the report can carry it.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        startElderService()

        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A reading of magnitude 9.8 is ordinary gravity and must not open the alert.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(9.8f, 0f, 0f)).build())
        assertTrue(shadowOf(app).peekNextStartedActivity()?.component?.className != EmergencyAlertActivity::class.java.name)
        // This reading's magnitude is sqrt(30² + 12² + 9.8²) ≈ 33.8, enough to open
        // EmergencyAlertActivity.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(30f, 12f, 9.8f)).build())

        val alert = follow(EmergencyAlertActivity::class.java)
        assertEquals("检测到碰撞", alert.findViewById<TextView>(R.id.alert_message).text)
        // The report reaches the server on a background thread, so the test waits for it before
        // reading it back.
        waitUntil { server.events["13800000010"]?.isNotEmpty() == true }
        val history = mutableListOf<JSONObject>()
        // Callbacks run on another thread, so the list is guarded with synchronized both when it
        // is filled and when it is checked.
        FamilyManager.fetchHistory("13800000010") { events, _ -> synchronized(history) { history.addAll(events) } }
        waitUntil { synchronized(history) { history.isNotEmpty() } }
        assertEquals(31.2304, history[0].getDouble("lat"), 1e-6)
        var summary: String? = null
        FamilyManager.checkMemberSummary("13800000010") { hasAlert, time, _, _, _ -> if (hasAlert) summary = time }
        waitUntil { summary != null }
        // The summary ends with the position at six decimals, which is how 31.2304 prints as
        // 31.230400.
        assertTrue(summary!!, summary!!.endsWith("位置: 31.230400, 121.473700"))
    }

    @Test
    fun alertScreenCallsEachNumberAndDismisses() {
        prefs("guard_state").edit().putString("emergency_phone", "13911112222").commit()
        val alert = TestSupport.start(EmergencyAlertActivity::class.java, Intent(app, EmergencyAlertActivity::class.java).putExtra("reason", "检测到碰撞"))
        // Each call button must start ACTION_DIAL with a tel: URI, which opens the dialer without
        // placing the call.
        mapOf(R.id.btn_call_110 to "110", R.id.btn_call_119 to "119", R.id.btn_call_120 to "120", R.id.btn_call_custom to "13911112222").forEach { (id, number) ->
            click(alert, id)
            val dial = TestSupport.nextStarted()!!
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:$number", dial.dataString)
        }
        click(alert, R.id.btn_dismiss_alert)
        assertTrue(alert.isFinishing)
    }

    @Test
    fun aNewFamilyAlertBecomesOneNotification() {
        TestSupport.loggedInAs("13800000020")
        // An accepted invite links this account to the member whose event is stored next.
        server.invites.add(com.torvarex.stubs.StandInServer.Invite("13800000020", "13800000021", "accepted"))
        server.events.getOrPut("13800000021") { java.util.concurrent.CopyOnWriteArrayList() }
            .add(JSONObject().put("timestamp", System.currentTimeMillis() / 1000).put("reason", "检测到碰撞"))
        startElderService()
        val nm = app.getSystemService(NotificationManager::class.java)
        fun alerts() = shadowOf(nm).allNotifications.filter { it.channelId == "family_alert" }
        waitUntil { alerts().size == 1 }
        // Five more minutes plus a short real-time sleep give the background check another run, so
        // a count that stays at one shows the same event is not notified twice.
        TestSupport.advance(Duration.ofMinutes(5))
        Thread.sleep(500)
        TestSupport.idle()
        assertEquals(1, alerts().size)
        // Tapping the notification opens FamilyActivity.
        assertEquals(FamilyActivity::class.java.name, shadowOf(alerts()[0].contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun stickyOnlyWithConsentAndARestartRestoresElderMode() {
        prefs("guard_state").edit().putBoolean("elder_mode", true).putBoolean("allow_auto_restart", true).commit()
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // A null intent is how a restarted sticky service is started; with elder_mode and consent
        // set, the guard comes back with its sensor listener.
        val service = TestSupport.startService(null).get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals(1, shadowOf(sensorManager).listeners.size)
        // Once consent is withdrawn, the next start asks not to be restarted.
        com.torvarex.util.AutoRestartConsent.setAllowed(app, false)
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2))
    }

    @Test
    fun elderOffStopsTheSensorAndTheService() {
        val service = startElderService()
        assertEquals(1, shadowOf(sensorManager).listeners.size)
        // The stop broadcast must unregister the listener and make the service stop itself.
        app.sendBroadcast(Intent("com.torvarex.STOP_ELDER_MODE").setPackage(app.packageName))
        TestSupport.idle()
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
