/*
 * Talks to a family-care backend with JSON POST requests and keeps this device's binding state in
 * the family_prefs SharedPreferences file. The caregiver calls (invite, remove, list) and the
 * elder calls (check, accept, sync) each start a new background thread and report back through a
 * callback that runs on that thread, so callers must switch threads before touching UI. Accept,
 * sync and restoreLocalBind write the bound flag and both phone numbers, which isBoundMember,
 * getAccountPhone and getMemberPhone read back and unbind removes. Heartbeats, emergency reports,
 * alert polling and history all go through one private POST helper that retries with doubling
 * delays and returns error-status bodies as text for callers to parse.
 */
package com.torvarex.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.torvarex.service.FloatingWindowService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object FamilyManager {
    private const val TAG = "FamilyManager"
    // JVM system property torvarex.family.base overrides it (read on every call)
    private val SERVER_BASE get() = System.getProperty("torvarex.family.base", "https://server.example")

    /**
     * Every family_prefs key below lives in this one file, so unbind and the getters stay
     * consistent only while all writers use this name.
     */
    private const val PREFS_NAME = "family_prefs"
    private const val KEY_IS_BOUND_MEMBER = "is_bound_member"
    private const val KEY_ACCOUNT_PHONE = "account_phone"
    private const val KEY_MEMBER_PHONE = "member_phone"
    /**
     * Holds the millisecond wall-clock time of the last heartbeat that got a response, read by
     * sendHeartbeat for its five-minute throttle.
     */
    private const val KEY_LAST_HEARTBEAT = "last_heartbeat"
    /**
     * Prefix only: checkNewAlert appends "_" and the watched phone number, so each watched person
     * gets a separate last-notified event timestamp.
     */
    private const val KEY_NOTIFIED_ALERT_TS = "notified_alert_ts"

    // ========== 护老者端（主账号）==========

    /**
     * 护老者：添加被护老人
     * 调用 POST /api/family/invite
     */
    fun inviteMember(
        accountPhone: String,
        memberPhone: String,
        callback: (Boolean, String) -> Unit
    ) {
        // The work runs off the caller's thread because the POST blocks for up to the connect and
        // read timeouts; the callback fires on this worker thread.
        thread {
            try {
                val body = JSONObject().apply {
                    put("account_phone", accountPhone)
                    put("member_phone", memberPhone)
                }
                // Single attempt through httpPost, so a network failure lands in the catch at once
                // with no backoff delay.
                val response = httpPost("$SERVER_BASE/api/family/invite", body.toString())
                val json = JSONObject(response)
                // Only an explicit true "ok" counts as success; a missing field, or a JSON error
                // body from a non-2xx status, falls through to the error branch.
                if (json.optBoolean("ok", false)) {
                    callback(true, "")
                } else {
                    // Prefers the server's error text and otherwise uses a fixed local message.
                    callback(false, json.optString("error", "添加失败"))
                }
            } catch (e: Exception) {
                Logger.e(TAG, "inviteMember failed: ${e.message}")
                callback(false, "网络异常：${e.message}")
            }
        }
    }

    // ========== 被护老人端（用户端）==========

    /**
     * 被护老人：检查是否有待处理的邀请
     * 调用 POST /api/family/check-invite
     */
    fun checkInvite(
        phone: String,
        callback: (hasInvite: Boolean, accountPhone: String, status: String, isMember: Boolean, error: String) -> Unit
    ) {
        thread {
            try {
                val body = JSONObject().apply { put("phone", phone) }
                val response = httpPost("$SERVER_BASE/api/family/check-invite", body.toString())
                val json = JSONObject(response)
                // An "error" key takes priority over every other field, so a reply carrying both
                // an error and has_invite reports no invite.
                if (json.has("error")) {
                    callback(false, "", "", false, json.getString("error"))
                } else if (json.optBoolean("has_invite", false)) {
                    val accountPhone = json.optString("account_phone", "")
                    val status = json.optString("status", "")
                    val isMember = json.optBoolean("is_member", false)
                    callback(true, accountPhone, status, isMember, "")
                } else {
                    // No pending invite; check if already an accepted member
                    val isMember = json.optBoolean("is_member", false)
                    // With no pending invite the callback still passes is_member, so the UI can
                    // tell "never invited" from "already accepted".
                    callback(false, "", "", isMember, "")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "checkInvite failed: ${e.message}")
                callback(false, "", "", false, "网络异常：${e.message}")
            }
        }
    }

    /**
     * 被护老人：接受邀请
     * 调用 POST /api/family/accept
     */
    fun acceptInvite(
        context: Context,
        phone: String,
        callback: (Boolean, accountPhone: String, error: String, token: String) -> Unit
    ) {
        thread {
            try {
                // ANDROID_ID gives a per-device identifier that the server receives alongside the
                // phone number.
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                val body = JSONObject().apply {
                    put("phone", phone)
                    put("device_id", deviceId)
                }
                val response = httpPost("$SERVER_BASE/api/family/accept", body.toString())
                val json = JSONObject(response)
                // Local binding is written only after the server confirms, so a failed accept
                // leaves any earlier binding untouched.
                if (json.optBoolean("ok", false)) {
                    val accountPhone = json.optString("account_phone", "")
                    // The token is only handed to the callback and is not stored here, so the
                    // caller must keep it if it needs it later.
                    val jwtToken = json.optString("token", "")
                    // 保存绑定状态
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_IS_BOUND_MEMBER, true)
                        .putString(KEY_ACCOUNT_PHONE, accountPhone)
                        .putString(KEY_MEMBER_PHONE, phone)
                        .apply()
                    // Logs only whether a token arrived, never its value.
                    Logger.e(TAG, "Family bound: member=$phone → account=$accountPhone, token=${if (jwtToken.isNotEmpty()) "YES" else "NO"}")
                    callback(true, accountPhone, "", jwtToken)
                } else {
                    // Failure returns empty strings for the account phone and token, so callers
                    // must check the boolean before using them.
                    callback(false, "", json.optString("error", "接受失败"), "")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "acceptInvite failed: ${e.message}")
                callback(false, "", "网络异常：${e.message}", "")
            }
        }
    }

    /**
     * 被护老人：同步绑定
     * 调用 POST /api/family/sync
     */
    fun syncMember(
        context: Context,
        phone: String,
        accountPhone: String,
        callback: (Boolean, accountPhone: String, error: String, token: String) -> Unit
    ) {
        thread {
            try {
                // Same device identifier as acceptInvite, sent so the server can link this device
                // to the existing binding.
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                val body = JSONObject().apply {
                    put("phone", phone)
                    put("account_phone", accountPhone)
                    put("device_id", deviceId)
                }
                val response = httpPost("$SERVER_BASE/api/family/sync", body.toString())
                val json = JSONObject(response)
                if (json.optBoolean("ok", false)) {
                    // Falls back to the accountPhone the caller passed when the reply omits it, so
                    // the stored value is never empty just because the server left the field out.
                    val accPhone = json.optString("account_phone", accountPhone)
                    val jwtToken = json.optString("token", "")
                    // The writes use apply(), which updates the in-memory prefs at once and writes
                    // to disk later, so an isBoundMember call right after this already sees true.
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_IS_BOUND_MEMBER, true)
                        .putString(KEY_ACCOUNT_PHONE, accPhone)
                        .putString(KEY_MEMBER_PHONE, phone)
                        .apply()
                    Logger.e(TAG, "Family synced: member=$phone → account=$accPhone, token=${if (jwtToken.isNotEmpty()) "YES" else "NO"}")
                    callback(true, accPhone, "", jwtToken)
                } else {
                    // Failure does not clear any existing local binding; only unbind removes it.
                    callback(false, "", json.optString("error", "恢复失败"), "")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "syncMember failed: ${e.message}")
                callback(false, "", "网络异常：${e.message}", "")
            }
        }
    }

    /**
     * 恢复本地绑定状态
     */
    fun restoreLocalBind(context: Context, phone: String, accountPhone: String) {
        // Writes the same three keys as a successful accept or sync but makes no network call, so
        // the server is never asked whether the binding still exists.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_IS_BOUND_MEMBER, true)
            .putString(KEY_ACCOUNT_PHONE, accountPhone)
            .putString(KEY_MEMBER_PHONE, phone)
            .apply()
        Logger.e(TAG, "Family local bind restored: member=$phone → account=$accountPhone")
    }

    /**
     * 护老者：删除被护老人
     * 调用 POST /api/family/remove-member
     */
    fun removeMember(
        accountPhone: String,
        memberPhone: String,
        callback: (Boolean, String) -> Unit
    ) {
        thread {
            try {
                val body = JSONObject().apply {
                    put("account_phone", accountPhone)
                    put("member_phone", memberPhone)
                }
                // Shares the ok/error reply handling with inviteMember; a success only changes
                // server state and leaves this device's family_prefs as they are.
                val response = httpPost("$SERVER_BASE/api/family/remove-member", body.toString())
                val json = JSONObject(response)
                if (json.optBoolean("ok", false)) {
                    callback(true, "")
                } else {
                    callback(false, json.optString("error", "删除失败"))
                }
            } catch (e: Exception) {
                Logger.e(TAG, "removeMember failed: ${e.message}")
                callback(false, "网络异常：${e.message}")
            }
        }
    }

    /**
     * 护老者：获取绑定的被护老人列表
     * 调用 POST /api/family/list
     * 回调在子线程中执行，调用方负责切主线程
     */
    fun listMembers(accountPhone: String, callback: (List<JSONObject>, String) -> Unit) {
        thread {
            try {
                val body = JSONObject().apply { put("account_phone", accountPhone) }
                val response = httpPost("$SERVER_BASE/api/family/list", body.toString())
                val json = JSONObject(response)
                // An error reply returns an empty list together with the message, so an empty list
                // with an empty error means the caregiver simply has no members.
                if (json.has("error")) {
                    callback(emptyList(), json.getString("error"))
                    return@thread
                }
                val list = mutableListOf<JSONObject>()
                // A missing or non-array "members" field gives an empty list, not an exception.
                val members = json.optJSONArray("members")
                if (members != null) {
                    for (i in 0 until members.length()) {
                        val m = members.optJSONObject(i)
                        // Entries that are not JSON objects are skipped silently, so the list can
                        // be shorter than the server array.
                        if (m != null) list.add(m)
                    }
                }
                callback(list, "")
            } catch (e: Exception) {
                Logger.e(TAG, "listMembers failed: ${e.message}")
                callback(emptyList(), "网络异常：${e.message}")
            }
        }
    }

    // ========== 状态查询 ==========

    fun isBoundMember(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install or a device after unbind counts as not bound.
        return prefs.getBoolean(KEY_IS_BOUND_MEMBER, false)
    }

    /**
     * 确保老人守护服务在后台运行
     * 启动 FloatingWindowService（老人模式）
     */
    fun ensureElderGuard(context: Context): Boolean {
        // Any exception from the prefs write, the service start or the broadcast gives false;
        // steps that ran before the throw stay in effect.
        return try {
            // Write SharedPreferences directly
            context.getSharedPreferences("guard_state", Context.MODE_PRIVATE)
                .edit().putBoolean("elder_mode", true).apply()
            // Start the elder guard service
            val serviceIntent = Intent(context, FloatingWindowService::class.java)
            // The service reads this extra to choose elder mode; the elder_mode flag written above
            // persists the same choice in guard_state.
            serviceIntent.putExtra("extra_guard_type", "elder")
            // Starts the service as a foreground service, so FloatingWindowService has to promote
            // itself to the foreground soon after starting.
            context.startForegroundService(serviceIntent)
            // setPackage limits delivery of the broadcast to receivers inside this app.
            context.sendBroadcast(Intent("com.torvarex.START_ELDER_MODE").setPackage(context.packageName))
            Logger.e(TAG, "ensureElderGuard: elder service started")
            true
        } catch (e: Exception) {
            Logger.e(TAG, "ensureElderGuard failed: ${e.message}")
            false
        }
    }

    /**
     * Returns null when no binding has been stored; on an elder device this is the caregiver's
     * number.
     */
    fun getAccountPhone(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ACCOUNT_PHONE, null)
    }

    /**
     * Returns null when not bound; sendHeartbeat and reportEmergency use it as the last fallback
     * phone.
     */
    fun getMemberPhone(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_MEMBER_PHONE, null)
    }

    /**
     * 清除绑定状态
     */
    fun unbind(context: Context) {
        // Removes only the binding keys; the heartbeat time and the per-phone notified-alert
        // timestamps stay, so an unbound device keeps its throttle and alert history.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_IS_BOUND_MEMBER)
            .remove(KEY_ACCOUNT_PHONE)
            .remove(KEY_MEMBER_PHONE)
            .apply()
    }

    // ========== 心跳 ==========

    /**
     * 发送心跳到服务端（最小间隔 5 分钟）
     * 静默后台执行，不阻塞主线程
     * 手机号来源优先级：timer_prefs(用户手机号) → guard_state(紧急联系人手机号) → family_prefs(member_phone)
     */
    fun sendHeartbeat(context: Context) {
        // Runs its checks on the calling thread and starts a worker only once it is sure a request
        // will be sent.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastHb = prefs.getLong(KEY_LAST_HEARTBEAT, 0)
        // The window is 300000 ms; if the last heartbeat was saved at 1,000,000 and now is
        // 1,200,000, the gap of 200,000 is below it and nothing is sent.
        if (now - lastHb < 5 * 60 * 1000L) {
            return // 限流：5分钟内只发一次
        }

        // 优先使用用户自己的手机号，fallback 到 guard_state 中保存的紧急联系人手机号
        val userPhone = context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE)
            .getString("user_phone", null)
        // The elvis chain takes the first non-null value: the user's own number, then the
        // emergency contact in guard_state, then the bound member phone.
        val memberPhone = userPhone
            ?: context.getSharedPreferences("guard_state", Context.MODE_PRIVATE).getString("emergency_phone", null)
            ?: getMemberPhone(context)
            ?: run {
                Logger.e(TAG, "sendHeartbeat: no phone (user/emergency/member all null)")
                // With no number in any of the three places, the method returns before a thread is
                // started and the throttle time is left unchanged.
                return
            }
        Logger.i(TAG, "sendHeartbeat: phone=$memberPhone")

        // now is captured before the thread starts, so the saved heartbeat time is the moment of
        // the call and not the moment the request finished.
        thread {
            try {
                val body = JSONObject().apply {
                    put("member_phone", memberPhone)
                    put("device_name", Build.MODEL)
                }
                // maxRetries = 1 means two attempts with a 1-second pause between them; any HTTP
                // reply, even a non-2xx one, returns normally and counts as sent.
                httpPostWithRetry("$SERVER_BASE/api/device/heartbeat", body.toString(), maxRetries = 1)
                // 记录心跳时间
                prefs.edit().putLong(KEY_LAST_HEARTBEAT, now).apply()
            } catch (e: Exception) {
                // The time is saved only after a reply, so after a failure the next call is not
                // throttled and tries again.
                Logger.e(TAG, "Heartbeat failed (will retry next start): ${e.message}")
            }
        }
    }

    // ========== 紧急事件上报 ==========

    /**
     * 老人守护：上报碰撞事件（POST /api/emergency/report）
     * 手机号与心跳相同；无定位时不带 lat/lng
     */
    fun reportEmergency(context: Context, reason: String, location: android.location.Location?) {
        // Uses the same phone priority as sendHeartbeat but has no throttle, so each call sends
        // its own report.
        val phone = context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).getString("user_phone", null)
            ?: context.getSharedPreferences("guard_state", Context.MODE_PRIVATE).getString("emergency_phone", null)
            ?: getMemberPhone(context)
            ?: run {
                Logger.e(TAG, "reportEmergency: no phone")
                return
            }
        thread {
            try {
                val body = JSONObject().apply {
                    put("member_phone", phone)
                    // The timestamp is in epoch seconds, the unit checkNewAlert and
                    // checkMemberSummary multiply by 1000 when they read events back.
                    put("timestamp", System.currentTimeMillis() / 1000)
                    put("reason", reason)
                    // Without a location the lat and lng keys are left out entirely, not sent as
                    // null or zero, which matches the NaN defaults used when events are read back.
                    if (location != null) {
                        put("lat", location.latitude)
                        put("lng", location.longitude)
                    }
                }
                // Uses the default of two retries, so up to three attempts with pauses of 1 s and
                // 2 s before the catch logs the failure.
                httpPostWithRetry("$SERVER_BASE/api/emergency/report", body.toString())
                Logger.e(TAG, "reportEmergency: sent for $phone")
            } catch (e: Exception) {
                Logger.e(TAG, "reportEmergency failed: ${e.message}")
            }
        }
    }

    // ========== 双向轮询 ==========

    /**
     * 检查是否有**新的**报警（避免重复弹窗）
     *
     * 仅当 latest_event.timestamp 大于已通知过的时间戳时 hasNewAlert 为 true，
     * 通过 SharedPreferences 记录已通知的 timestamp 避免重复通知。
     *
     * @param callback (hasNewAlert: Boolean, hasAlert: Boolean, timeStr: String?, error: String?)
     */
    fun checkNewAlert(
        context: Context,
        phone: String,
        callback: (hasNewAlert: Boolean, hasAlert: Boolean, timeStr: String?, error: String?) -> Unit
    ) {
        // A blank phone reports the error synchronously on the caller's thread, unlike every other
        // path here, which reports on the worker thread.
        if (phone.isBlank()) {
            callback(false, false, null, "phone empty")
            return
        }

        thread {
            try {
                val body = JSONObject().apply {
                    put("member_phone", phone)
                }
                val response = httpPostWithRetry("$SERVER_BASE/api/family/member-summary", body.toString())
                val json = JSONObject(response)

                if (json.has("error")) {
                    callback(false, false, null, json.getString("error"))
                    return@thread
                }

                // A missing has_alert is treated as no alert.
                val hasAlert = json.optBoolean("has_alert", false)

                // 提取时间戳（用于判断是否为新事件）
                var eventTimestamp = 0L
                var timeStr: String? = null
                if (hasAlert) {
                    val latestEvent = json.optJSONObject("latest_event")
                    if (latestEvent != null) {
                        // The event timestamp is in epoch seconds; a missing one stays 0, which
                        // can never be greater than a stored value, so such an event is never new.
                        eventTimestamp = latestEvent.optLong("timestamp", 0)
                        val lat = latestEvent.optDouble("lat", Double.NaN)
                        val lng = latestEvent.optDouble("lng", Double.NaN)
                        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                        // Seconds are turned into milliseconds for Date; for example 1000 s
                        // becomes 1,000,000 ms and is shown as month-day hour:minute in the
                        // device's default time zone.
                        timeStr = sdf.format(Date(eventTimestamp * 1000))
                        // Coordinates are appended only when both are present; one missing value
                        // makes its optDouble return NaN and drops the location text.
                        if (!lat.isNaN() && !lng.isNaN()) {
                            timeStr += " · 位置: ${String.format("%.6f", lat)}, ${String.format("%.6f", lng)}"
                        }
                    }
                }

                // Runs after the timestamp parsing so the alert path has timeStr ready, and
                // returns before touching prefs so a no-alert reply never changes the stored
                // timestamp.
                if (!hasAlert) {
                    callback(false, false, null, null)
                    return@thread
                }

                // 判断是否已通知过此事件
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // The per-phone key keeps an elder's and each member's notifications apart, so one
                // stored timestamp cannot hide another person's alert.
                val key = "${KEY_NOTIFIED_ALERT_TS}_$phone"
                val lastNotified = prefs.getLong(key, 0L)

                // Only a strictly greater timestamp is new: with 1000 stored, an event at 1200 is
                // reported and 1200 is saved, and the next poll returning 1200 reports hasNewAlert
                // false.
                if (eventTimestamp > lastNotified) {
                    // 新事件 → 保存时间戳
                    prefs.edit().putLong(key, eventTimestamp).apply()
                    callback(true, true, timeStr, null)
                } else {
                    // 旧事件 → 已通知过
                    callback(false, true, timeStr, null)
                }
            } catch (e: Exception) {
                // Network and parse failures both report hasAlert false, so callers cannot tell
                // "no alert" from "unknown" without checking the error.
                Logger.e(TAG, "checkNewAlert failed: ${e.message}")
                callback(false, false, null, "网络异常: ${e.message}")
            }
        }
    }

    /**
     * 查询被护老人/子女的最新报警状态与设备在线状态
     *
     * 每次发一个 HTTP 请求（10秒超时，失败重试2次）。
     *
     * @param callback (hasAlert: Boolean, latestEventTime: String?, memberOnline: Boolean, deviceHoursAgo: Double?, error: String?)
     */
    fun checkMemberSummary(
        phone: String,
        callback: (hasAlert: Boolean, latestEventTime: String?, memberOnline: Boolean, deviceHoursAgo: Double?, error: String?) -> Unit
    ) {
        thread {
            try {
                val body = JSONObject().apply {
                    put("member_phone", phone)
                }
                // Same endpoint as checkNewAlert, but the result is not remembered, so repeated
                // calls keep reporting the same alert.
                val response = httpPostWithRetry("$SERVER_BASE/api/family/member-summary", body.toString())
                val json = JSONObject(response)

                if (json.has("error")) {
                    callback(false, null, false, null, json.getString("error"))
                    return@thread
                }

                val hasAlert = json.optBoolean("has_alert", false)
                var latestTime: String? = null

                if (hasAlert) {
                    val latestEvent = json.optJSONObject("latest_event")
                    if (latestEvent != null) {
                        // Epoch seconds from the server, scaled to milliseconds below for Date.
                        val epochSec = latestEvent.optLong("timestamp", 0)
                        val epochMs = epochSec * 1000
                        val lat = latestEvent.optDouble("lat", Double.NaN)
                        val lng = latestEvent.optDouble("lng", Double.NaN)
                        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                        latestTime = sdf.format(Date(epochMs))
                        if (!lat.isNaN() && !lng.isNaN()) {
                            latestTime += " · 位置: ${String.format("%.6f", lat)}, ${String.format("%.6f", lng)}"
                        }
                    }
                }

                val device = json.optJSONObject("device")
                // With no device object both online and hoursAgo fall back: online to false,
                // hoursAgo to null.
                val online = device?.optBoolean("online", false) ?: false
                // A device object without hours_ago gives -1.0, so null means no device data and
                // -1.0 means device data without an age.
                val hoursAgo = device?.optDouble("hours_ago", -1.0)

                callback(hasAlert, latestTime, online, hoursAgo, null)
            } catch (e: Exception) {
                Logger.e(TAG, "checkMemberSummary failed: ${e.message}")
                callback(false, null, false, null, "网络异常: ${e.message}")
            }
        }
    }

    /**
     * 双向轮询器：检查所有相关家庭的报警状态
     *
     * @param context  应用上下文
     * @param onNewAlert  新警报回调（参数：要通知的对方手机号、是否是老人侧、时间文本）
     */
    fun pollFamilyAlerts(
        context: Context,
        onNewAlert: (targetPhone: String, isElder: Boolean, alertTimeText: String?) -> Unit
    ) {
        // ① 老人侧：检查子女/家庭成员是否有新警报
        if (isBoundMember(context)) {
            // Elder side: the bound device watches its caregiver's account phone, and onNewAlert
            // gets isElder true.
            val accountPhone = getAccountPhone(context)
            if (accountPhone != null && accountPhone.isNotBlank()) {
                // The callback fires later on checkNewAlert's worker thread, so onNewAlert may run
                // after this method has already returned.
                checkNewAlert(context, accountPhone) { hasNewAlert, hasAlert, timeStr, _ ->
                    if (hasNewAlert && hasAlert) {
                        Logger.e(TAG, "双向轮询: 家长 $accountPhone 有新警报")
                        onNewAlert(accountPhone, true, timeStr)
                    }
                }
            }
        }

        // ② 子女/护老侧：检查被护老人是否有新警报
        val userPrefs = context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE)
        val userPhone = userPrefs.getString("user_phone", "") ?: ""
        // Requiring not-bound keeps the two sides exclusive, so a single device never runs both
        // branches in one poll.
        if (userPhone.isNotBlank() && !isBoundMember(context)) {
            // 仅轮询已接受护老关系的被护老人
            listMembers(userPhone) { members, error ->
                if (error.isNotEmpty()) return@listMembers
                for (member in members) {
                    val memberPhone = member.optString("member_phone", "")
                    val status = member.optString("status", "")
                    // Members with status other than "accepted", such as pending invites, are
                    // skipped, as are entries without a phone.
                    if (memberPhone.isBlank() || status != "accepted") continue
                    // Each accepted member starts its own checkNewAlert thread, so alerts for
                    // several members can reach onNewAlert at the same time on different threads.
                    checkNewAlert(context, memberPhone) { hasNewAlert, hasAlert, timeStr, _ ->
                        if (hasNewAlert && hasAlert) {
                            Logger.e(TAG, "双向轮询: 成员 $memberPhone 有新警报")
                            onNewAlert(memberPhone, false, timeStr)
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取被护老人的报警历史
     * 调用 POST /api/emergency/history
     * 回调在子线程中执行，调用方负责切主线程
     */
    fun fetchHistory(
        phone: String,
        limit: Int = 20,
        callback: (List<JSONObject>, String?) -> Unit
    ) {
        // Like checkNewAlert, a blank phone reports synchronously on the caller's thread.
        if (phone.isBlank()) {
            callback(emptyList(), "phone empty")
            return
        }

        thread {
            try {
                val body = JSONObject().apply {
                    put("member_phone", phone)
                    // The limit is passed to the server as it is; the default of 20 applies when
                    // the caller gives none.
                    put("limit", limit)
                }
                val response = httpPostWithRetry("$SERVER_BASE/api/emergency/history", body.toString())
                val json = JSONObject(response)

                if (json.has("error")) {
                    callback(emptyList(), json.getString("error"))
                    return@thread
                }

                // A missing events array becomes an empty list with a null error, not a failure.
                val events = json.optJSONArray("events") ?: JSONArray()
                val list = mutableListOf<JSONObject>()
                for (i in 0 until events.length()) {
                    // getJSONObject throws on a non-object entry, which sends the whole call to
                    // the catch and returns an empty list with an error.
                    list.add(events.getJSONObject(i))
                }
                callback(list, null)
            } catch (e: Exception) {
                Logger.e(TAG, "fetchHistory failed: ${e.message}")
                callback(emptyList(), "网络异常: ${e.message}")
            }
        }
    }

    // ========== HTTP 工具方法 ==========

    private fun httpPost(urlStr: String, body: String): String {
        // maxRetries = 0 gives exactly one attempt, so the retry loop never sleeps.
        return httpPostWithRetry(urlStr, body, maxRetries = 0)
    }

    private fun httpPostWithRetry(urlStr: String, body: String, maxRetries: Int = 2): String {
        var lastException: Exception? = null
        // The range is inclusive, so maxRetries = 2 means three attempts in total.
        for (attempt in 0..maxRetries) {
            try {
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    // Both timeouts are 10 seconds, so one attempt can take about 20 seconds
                    // before it fails.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000

                    // use closes the writer, which flushes the body, before responseCode is read
                    // and sends the request.
                    OutputStreamWriter(conn.outputStream).use { writer ->
                        writer.write(body)
                    }

                    val code = conn.responseCode
                    // Non-2xx replies are read from the error stream and returned as text rather
                    // than thrown, so callers parse a server error body as ordinary JSON.
                    val inputStream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val response = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
                    // Returning inside the inner try still runs the finally, so the connection is
                    // closed on success as well.
                    return response
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                lastException = e
                if (attempt < maxRetries) {
                    // 指数退避：1s, 2s, 4s...
                    val delayMs = 1000L * (1 shl attempt)
                    Logger.e(TAG, "HTTP retry ${attempt + 1}/$maxRetries in ${delayMs}ms: ${e.message}")
                    Thread.sleep(delayMs)
                }
            }
        }
        // Rethrows the last attempt's exception so callers see the most recent cause; the fallback
        // only applies if the loop ran no attempts.
        throw lastException ?: RuntimeException("HTTP request failed")
    }

}
