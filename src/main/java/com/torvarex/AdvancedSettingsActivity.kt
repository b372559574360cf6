/*
 * A settings screen that reads and writes three SharedPreferences files: smart_timer_settings,
 * guard_state and user_account. It drives the account header, membership entry, parent lock, elder
 * (family) guard, face status, idle and countdown sliders, and account actions. onCreate first
 * clears a stale elder_mode flag, then wires each section; onResume and a successful login result
 * refresh the account and membership views. Turning on elder guard goes through a premium check,
 * the location-permission launcher and an emergency-phone dialog, and only then starts
 * FloatingWindowService and broadcasts a start signal. Network calls run off the main thread (a
 * raw Thread for membership, a single-thread executor for password changes) and post back to the
 * UI.
 */
package com.torvarex

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.torvarex.dialog.AdvancedSettingsDialog
import com.torvarex.service.EmergencyAlertActivity
import com.torvarex.service.FloatingWindowService
import com.torvarex.util.AutoRestartConsent
import com.torvarex.util.FaceGuardManager
import com.torvarex.util.FamilyManager
import com.torvarex.util.Logger
import com.torvarex.util.MemberApiService
import com.torvarex.util.PremiumHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

class AdvancedSettingsActivity : AppCompatActivity() {

    /**
     * lazy, because getSharedPreferences needs the activity's base context, which is only attached
     * after construction; first use happens inside onCreate.
     */
    private val smartPrefs: SharedPreferences by lazy { getSharedPreferences("smart_timer_settings", Context.MODE_PRIVATE) }
    private val guardPrefs: SharedPreferences by lazy { getSharedPreferences("guard_state", Context.MODE_PRIVATE) }
    private val userPrefs: SharedPreferences by lazy { getSharedPreferences("user_account", Context.MODE_PRIVATE) }
    private lateinit var faceGuardManager: FaceGuardManager
    /**
     * 86,400,000 ms, added once to a positive remaining membership time in membershipRemainingMs.
     */
    private val DAY_MS = 24 * 60 * 60 * 1000L
    /**
     * One worker thread, so password-change requests run one at a time in submission order; shut
     * down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts password-change results back to the main thread, where views and Toasts must be
     * touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // Shared by both login entry points (login button and switch account); onActivityResult
        // refreshes the UI only for this code with RESULT_OK.
        private const val REQUEST_LOGIN = 2001
    }

    // 防 listener 循环标志
    private var suppressElderListener = false
    /**
     * Set just before launching the location request, so the permission callback only acts on
     * requests this screen started.
     */
    private var elderLocationPending = false  // 老人守护开启时等待定位权限
    /**
     * Set together with elderLocationPending when the request came from autoOpenFamilyGuard; it
     * picks the callback branch that re-runs the automatic flow instead of the manual one.
     */
    private var autoGuardPending = false      // 自动开启老人守护标志

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // pref 版本机制：如果旧版本留下了脏数据，强制重置
        val prefs = getSharedPreferences("guard_state", Context.MODE_PRIVATE)
        // A missing key reads as 0, so a first install also takes the reset branch and is stamped
        // with version 1.
        val currentVersion = prefs.getInt("pref_version", 0)
        val targetVersion = 1
        // Runs before initSafetyGuard reads elder_mode, so a stale true cannot restart the guard
        // service on this launch. Raising targetVersion forces one more reset on every install.
        if (currentVersion < targetVersion) {
            prefs.edit().putBoolean("elder_mode", false).putInt("pref_version", targetVersion).apply()
            Logger.e("ElderGuard", "Reset elder_mode to default (v$currentVersion→$targetVersion)")
        }
        setContentView(R.layout.activity_advanced_settings)
        faceGuardManager = FaceGuardManager(this)

        initAccount()
        initMembershipEntry()
        initSafetyGuard()
        initFaceGuard()
        initSmartTimer()
        initOther()
    }

    // =========================================================================
    // 顶部：账号信息
    // =========================================================================
    private fun initAccount() {
        findViewById<View>(R.id.btn_login).setOnClickListener {
            startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_LOGIN)
        }
        findViewById<View>(R.id.layout_logged_in).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
        findViewById<View>(R.id.btn_edit_nickname).setOnClickListener {
            val et = EditText(this).apply {
                setText(userPrefs.getString("nickname", ""))
                setSelection(text.length)
                hint = "输入昵称"
            }
            AlertDialog.Builder(this)
                .setTitle("修改昵称")
                .setView(et)
                .setPositiveButton("确定") { _, _ ->
                    val name = et.text.toString().trim()
                    // A blank or all-space entry is ignored, so the stored nickname stays
                    // unchanged.
                    if (name.isNotEmpty()) {
                        userPrefs.edit().putString("nickname", name).apply()
                        updateAccountUI()
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
        updateAccountUI()
    }

    private fun updateAccountUI() {
        val isLoggedIn = MemberApiService.isLoggedIn(this)
        // Both layouts are switched on the same flag, so exactly one of the not-logged-in and
        // logged-in blocks is visible.
        findViewById<View>(R.id.layout_not_logged_in)?.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
        findViewById<View>(R.id.layout_logged_in)?.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

        if (isLoggedIn) {
            val phone = MemberApiService.getPhone(this) ?: ""
            // A blank nickname becomes null, so the header falls back to the masked phone.
            val nickname = userPrefs.getString("nickname", "")?.takeIf { it.isNotBlank() }
            findViewById<TextView>(R.id.tv_nickname)?.text = nickname ?: maskPhone(phone)
            findViewById<TextView>(R.id.tv_member_badge)?.text =
                if (PremiumHelper.isPremium(this)) "✅ 会员用户" else "免费用户"

            // 从服务器拉取最新会员状态 + 有效期
            Thread {
                try {
                    // Runs on the background thread. A failed Result gives a null json, so
                    // isMember becomes false and the UI branch clears premium rather than keeping
                    // the cached state. Any exception thrown here is swallowed and leaves the UI
                    // untouched.
                    val result = MemberApiService.getMembership(this)
                    val json = result.getOrNull()
                    val isMember = json?.optBoolean("is_member", false) ?: false
                    // Premium state, guard prefs, dialogs and views are all touched on the main
                    // thread.
                    runOnUiThread {
                        if (isMember) {
                            val endDate = result.getOrNull()?.optString("end_date", "") ?: ""
                            val remainingMs = membershipRemainingMs(endDate)
                            // The remaining time comes from membershipRemainingMs; an empty or
                            // unparseable end_date passes Long.MAX_VALUE.
                            PremiumHelper.activatePremium(this, remainingMs)
                            // 会员 → 自动开启老人守护（只自动开启一次，之后以用户的开关为准）
                            if (!guardPrefs.getBoolean("elder_auto_opened", false)) {
                                // The flag is written before autoOpenFamilyGuard runs. Even if
                                // that call stops to ask for location permission, later refreshes
                                // will not try the automatic opening again; the permission
                                // callback carries the flow on.
                                guardPrefs.edit().putBoolean("elder_auto_opened", true).apply()
                                autoOpenFamilyGuard()
                            }
                        } else {
                            PremiumHelper.clearPremium(this)
                        }
                        findViewById<TextView>(R.id.tv_member_badge)?.text =
                            if (PremiumHelper.isPremium(this)) "✅ 会员用户" else "免费用户"
                        // Refreshes the membership summary row, which reads the premium state just
                        // written.
                        updateMembershipEntry()
                    }
                } catch (_: Exception) { }
            }.start()
        }
    }

    /**
     * Parses end_date as a yyyy-MM-dd date at local midnight. For an end date whose midnight is 10
     * hours away, remaining is 10 h and the result is 34 h, so the membership lasts through the
     * whole end day. An empty or unparseable string yields Long.MAX_VALUE.
     */
    private fun membershipRemainingMs(endDate: String): Long {
        return try {
            if (endDate.isEmpty()) return Long.MAX_VALUE
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val end = sdf.parse(endDate) ?: return Long.MAX_VALUE
            val now = System.currentTimeMillis()
            val remaining = end.time - now
            if (remaining > 0) remaining + DAY_MS else Long.MAX_VALUE
        } catch (_: Exception) { Long.MAX_VALUE }
    }

    /**
     * Only 11-character strings are masked: "12345678901" becomes "123****8901". Any other length,
     * including empty, is returned unchanged.
     */
    private fun maskPhone(phone: String): String {
        if (phone.length != 11) return phone
        return "${phone.substring(0, 3)}****${phone.substring(7)}"
    }

    /** 自动开启家人守护（登录后自动调用） */
    private fun autoOpenFamilyGuard() {
        try {
            val prefs = getSharedPreferences("guard_state", Context.MODE_PRIVATE)
            // 幂等：已开启则不再操作
            if (prefs.getBoolean("elder_mode", false)) {
                return
            }

            // 检查定位权限——老人守护需要定位才能发送位置
            if (android.content.pm.PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 先请求定位权限，授权后在 locationPermissionLauncher 回调中自动开启
                elderLocationPending = true
                // Both flags send the permission callback back into this method once the
                // permission is granted, so the code below runs only with location permission.
                autoGuardPending = true
                Logger.e("ElderGuard", "autoOpenFamilyGuard: 无定位权限，先申请")
                locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
                return
            }

            // 有定位权限 → 直接开启
            FamilyManager.ensureElderGuard(this)
            Toast.makeText(this, "家人守护已自动开启", Toast.LENGTH_SHORT).show()

            // 更新老人守护开关
            suppressElderListener = true
            // The suppress flag is raised around this call so the switch listener skips its
            // premium check, permission request and phone dialog for this change made in code.
            findViewById<Switch>(R.id.switch_elder_mode)?.isChecked = true
            suppressElderListener = false
            updateEmergencyPhoneDisplay()

            // 首次：用注册手机号作为默认紧急电话，并弹窗询问是否修改
            val askedEmergency = prefs.getBoolean("emergency_phone_asked", false)
            val userPhone = MemberApiService.getPhone(this) ?: ""
            // Runs once per install (emergency_phone_asked) and only when a logged-in phone number
            // is known.
            if (!askedEmergency && userPhone.isNotEmpty()) {
                val existingPhone = prefs.getString("emergency_phone", "")
                // Only an empty value or the "110" default is replaced by the user's phone; a
                // number the user chose earlier is kept.
                if (existingPhone.isNullOrEmpty() || existingPhone == "110") {
                    prefs.edit().putString("emergency_phone", userPhone).apply()
                }
                // Marked as asked whatever was stored, so the dialog below is shown at most once.
                prefs.edit().putBoolean("emergency_phone_asked", true).apply()
                showEmergencyPhoneAskDialog(userPhone)
            }

            // 提示尚未添加家人（只提示一次）
            if (!FamilyManager.isBoundMember(this) && !prefs.getBoolean("family_add_reminded", false)) {
                // The reminder flag is set before the dialog shows, so it appears at most once
                // even if the user picks "later".
                prefs.edit().putBoolean("family_add_reminded", true).apply()
                AlertDialog.Builder(this)
                    .setTitle("👨‍👩‍👧 添加家人")
                    .setMessage("家人守护已开启。现在可以添加家人，随时查看他们的安全状态。\n\n是否前往「守护家人」添加？")
                    .setPositiveButton("去添加") { _, _ ->
                        startActivity(Intent(this, FamilyActivity::class.java))
                    }
                    .setNegativeButton("稍后", null)
                    .show()
            }
        } catch (e: Exception) {
            // Any failure in the automatic opening is only logged; the switch and prefs keep
            // whatever state was reached before the exception.
            Logger.e("ASA", "autoOpenFamilyGuard failed: ${e.message}")
        }
    }

    /**
     * Unlike showEmergencyPhoneDialog, this neither starts the guard nor touches elder_mode.
     * Cancelling keeps the number already saved by autoOpenFamilyGuard.
     */
    private fun showEmergencyPhoneAskDialog(defaultPhone: String) {
        val et = EditText(this).apply {
            setText(defaultPhone)
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            hint = "输入紧急联系电话"
            textSize = 16f
            setPadding(32, 24, 32, 24)
            setBackgroundColor(0xFFF5F5F5.toInt())
        }
        AlertDialog.Builder(this)
            .setTitle("📞 紧急联系电话")
            .setMessage("已默认填写您的手机号（${maskPhone(defaultPhone)}），手机检测到碰撞时将紧急联系此号码。需要修改吗？")
            .setView(et)
            .setPositiveButton("确认") { _, _ ->
                val phone = et.text.toString().trim()
                // A blank entry is ignored and the stored phone stays as it was.
                if (phone.isNotEmpty()) {
                    getSharedPreferences("guard_state", Context.MODE_PRIVATE)
                        .edit().putString("emergency_phone", phone).apply()
                    Toast.makeText(this, "紧急电话已设为 $phone", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }


    // =========================================================================
    // 安全守护
    // =========================================================================
    private fun initSafetyGuard() {
        // 家长强力模式
        val switchParent = findViewById<Switch>(R.id.switch_parent_strong)
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire the listener.
        switchParent.isChecked = guardPrefs.getBoolean("parent_strong_mode", false)
        switchParent.setOnCheckedChangeListener { _, on ->
            if (on) {
                // The mode flag and PIN are saved only in the onSet callback, that is, after a
                // valid 4-digit PIN is confirmed; PinGuideActivity opens right after.
                showParentPinDialog { pin ->
                    guardPrefs.edit().putBoolean("parent_strong_mode", true)
                        .putString("parent_lock_pin", pin).apply()
                    startActivity(Intent(this, PinGuideActivity::class.java))
                }
            } else {
                // Turning the switch off clears the flag but leaves parent_lock_pin stored.
                guardPrefs.edit().putBoolean("parent_strong_mode", false).apply()
            }
        }

        // 自动重启守护（系统清理后）
        val switchAutoRestart = findViewById<Switch>(R.id.switch_auto_restart)
        // Restored before the listener is attached, so opening the screen does not toast or
        // rewrite the consent.
        switchAutoRestart.isChecked = AutoRestartConsent.isAllowed(this)
        switchAutoRestart.setOnCheckedChangeListener { _, on ->
            AutoRestartConsent.setAllowed(this, on)
            Toast.makeText(this, if (on) "已允许：守护服务被系统清理后会自动重启"
                            else "已关闭：守护服务被清理后需手动打开 App 恢复",
                Toast.LENGTH_SHORT).show()
            Logger.e("ElderGuard", "AutoRestartConsent 用户手动改为: $on")
        }

        // 老人守护模式
        val switchElder = findViewById<Switch>(R.id.switch_elder_mode)
        // Restored before the listener is attached, so the premium and permission flow does not
        // run on startup.
        switchElder.isChecked = guardPrefs.getBoolean("elder_mode", false)
        switchElder.setOnCheckedChangeListener { _, on ->
            if (suppressElderListener) return@setOnCheckedChangeListener
            if (on) {
                // Non-members are turned back. Unchecking here re-enters this listener with
                // on=false, which writes elder_mode=false and sends the stop broadcast.
                if (!PremiumHelper.requirePremium(this, "家人守护")) {
                    switchElder.isChecked = false
                    return@setOnCheckedChangeListener
                }
                // 开启前先检查定位权限
                if (android.content.pm.PackageManager.PERMISSION_GRANTED
                    != ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // elder_mode is not written yet. The permission callback either saves it and
                    // opens the phone dialog, or unchecks the switch if the user denies.
                    elderLocationPending = true
                    locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    return@setOnCheckedChangeListener
                }
                // 有权限，直接走正常流程
                guardPrefs.edit().putBoolean("elder_mode", on).apply()
                showEmergencyPhoneDialog()
            } else {
                // Clearing the flag and broadcasting stop is the whole shutdown path from this
                // screen.
                guardPrefs.edit().putBoolean("elder_mode", false).apply()
                stopElderGuard()
            }
        }

        // 启动时若保存状态为 true → 恢复
        if (guardPrefs.getBoolean("elder_mode", false)) {
            // Every creation of this screen with elder_mode still true starts the service and
            // broadcasts start again.
            Logger.e("ElderGuard", "===ASA: 检测到 elder_mode=true，恢复老人守护服务===")
            startElderGuard()
        }

        // 修改紧急电话按钮
        findViewById<TextView>(R.id.btn_change_phone)?.setOnClickListener {
            showEmergencyPhoneDialog()
        }

        // 测试告警按钮——直接弹出紧急告警页面测试效果
        findViewById<TextView>(R.id.btn_test_alarm)?.setOnClickListener {
            val intent = Intent(this, EmergencyAlertActivity::class.java)
            // NEW_TASK opens the alert page in its own task, as a real alert raised outside this
            // activity would be.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("reason", "🧪 测试告警")
            startActivity(intent)
        }

        // 显示当前紧急电话
        updateEmergencyPhoneDisplay()
    }

    /**
     * The input allows only digits and at most 4 characters, and the confirm handler also requires
     * exactly 4. Any path that does not save the mode leaves the switch unchecked.
     */
    private fun showParentPinDialog(onSet: (String) -> Unit) {
        val etPin = EditText(this).apply {
            hint = "输入 4 位数字解锁密码"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        AlertDialog.Builder(this)
            .setTitle("🔒 家长强力模式")
            .setMessage("开启后，倒计时期间屏幕将被全屏锁定，孩子无法退出或修改设置。请输入 4 位解锁密码：")
            .setView(etPin)
            .setPositiveButton("确定") { _, _ ->
                val pin = etPin.text.toString().trim()
                // A shorter PIN is rejected here. Unchecking the switch re-enters the parent
                // listener with on=false and writes the mode off.
                if (pin.length == 4) {
                    onSet(pin)
                    Toast.makeText(this, "家长强力模式已开启，解锁密码 $pin", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "请输入 4 位数字密码", Toast.LENGTH_SHORT).show()
                    findViewById<Switch>(R.id.switch_parent_strong).isChecked = false
                }
            }
            .setNegativeButton("取消") { _, _ ->
                findViewById<Switch>(R.id.switch_parent_strong).isChecked = false
            }
            .setOnDismissListener {
                // Runs after either button and after back or outside taps; the switch stays on
                // only if onSet actually saved the mode.
                if (!guardPrefs.getBoolean("parent_strong_mode", false)) {
                    findViewById<Switch>(R.id.switch_parent_strong).isChecked = false
                }
            }
            .show()
    }

    private fun updateEmergencyPhoneDisplay() {
        // "110" is shown when no emergency phone has been saved.
        val phone = guardPrefs.getString("emergency_phone", "110") ?: "110"
        findViewById<TextView>(R.id.tv_current_phone)?.text = phone
    }

    /**
     * Starts from the saved number or "110". A confirmed non-blank number is saved and then starts
     * the guard through the consent check; cancelling turns elder_mode back off.
     */
    private fun showEmergencyPhoneDialog() {
        val current = guardPrefs.getString("emergency_phone", "110") ?: "110"
        val et = EditText(this).apply {
            setText(current)
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            hint = "输入家人手机号"
            textSize = 16f
            setPadding(32, 24, 32, 24)
            setBackgroundColor(0xFFF5F5F5.toInt())
        }
        // 快速选项行
        val quickRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 16, 0, 0)
            gravity = android.view.Gravity.CENTER
        }
        // Each preset fills the field with the text after the first space of its label, so "🚔 110"
        // fills in "110".
        fun makePresetBtn(label: String, color: Int) = TextView(this).apply {
            text = label; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER; setPadding(20, 14, 20, 14)
            setBackgroundColor(color)
            setOnClickListener { et.setText(label.substringAfter(" ")) }
        }
        quickRow.addView(makePresetBtn("🚔 110", 0xFF4A90D9.toInt()))
        quickRow.addView(makePresetBtn("🚑 120", 0xFFE8833A.toInt()))
        quickRow.addView(makePresetBtn("🚒 119", 0xFF34A853.toInt()))

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 8)
            addView(quickRow)
            addView(et)
        }
        AlertDialog.Builder(this)
            .setTitle("📞 紧急联系电话")
            .setMessage("手机检测到碰撞时将紧急联系此号码")
            .setView(container)
            .setPositiveButton("确认") { _, _ ->
                val phone = et.text.toString().trim()
                if (phone.isNotEmpty()) {
                    // startElderGuard runs only from the callback given to
                    // AutoRestartConsent.ensureConsent. A blank entry saves nothing and starts
                    // nothing.
                    guardPrefs.edit().putString("emergency_phone", phone).apply()
                    updateEmergencyPhoneDisplay()
                    Toast.makeText(this, "已设为 $phone，家人守护已开启", Toast.LENGTH_SHORT).show()
                    // 用户确认后，经自启许可确认再启动守护服务
                    AutoRestartConsent.ensureConsent(this) {
                        startElderGuard()
                    }
                }
            }
            .setNegativeButton("取消") { _, _ ->
                // 取消电话设置 → 关闭老人守护总开关，下次可重新设置
                if (guardPrefs.getBoolean("elder_mode", false)) {
                    // A button click dismisses an AlertDialog rather than cancelling it, so this
                    // branch and the cancel listener below each handle one exit. Unchecking also
                    // re-enters the switch listener, which sends the stop broadcast.
                    guardPrefs.edit().putBoolean("elder_mode", false).apply()
                    findViewById<Switch>(R.id.switch_elder_mode).isChecked = false
                }
            }
            .setOnCancelListener {
                // Back key or a tap outside cancels the dialog, with the same rollback as the
                // cancel button.
                if (guardPrefs.getBoolean("elder_mode", false)) {
                    guardPrefs.edit().putBoolean("elder_mode", false).apply()
                    findViewById<Switch>(R.id.switch_elder_mode).isChecked = false
                }
            }
            .show()
    }

    // 老人守护状态检测
    private fun elderGuardRunning(): Boolean {
        return guardPrefs.getBoolean("elder_mode", false)
    }

    /**
     * Starts the service with the "elder" guard type and also broadcasts a start signal for an
     * instance that may already be running.
     */
    private fun startElderGuard() {
        Logger.e("ElderGuard", "===ASA.startElderGuard: sending intent===")
        val intent = Intent(this, FloatingWindowService::class.java).apply {
            putExtra("extra_guard_type", "elder")
        }
        // Called without an API-level check, so it relies on startForegroundService being
        // available.
        startForegroundService(intent)
        // 同时广播开始信号
        sendBroadcast(Intent("com.torvarex.START_ELDER_MODE").setPackage(packageName))
    }

    /**
     * Only broadcasts; it does not call stopService. The broadcast is limited to this app's
     * package.
     */
    private fun stopElderGuard() {
        // 广播停止信号给正在运行的服务
        sendBroadcast(Intent("com.torvarex.STOP_ELDER_MODE").setPackage(packageName))
    }

    // 定位权限请求回调——授权后如有 autoGuardPending，自动开启老人守护
    private val locationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && elderLocationPending) {
                // The launcher is created in a property initializer, so it is registered before
                // the activity starts, as registerForActivityResult requires. The pending flag is
                // cleared first so a repeated result cannot run the flow twice.
                elderLocationPending = false
                Logger.e("ElderGuard", "Location permission granted, starting elder guard")
                // The automatic path re-enters autoOpenFamilyGuard, which now passes its
                // permission check; the manual path saves elder_mode and asks for the phone as the
                // switch listener would have.
                if (autoGuardPending) {
                    // 有待自动开启 → 自动开启老人守护
                    autoGuardPending = false
                    autoOpenFamilyGuard()
                } else {
                    // 用户手动开启老人守护 → 继续原流程
                    guardPrefs.edit().putBoolean("elder_mode", true).apply()
                    showEmergencyPhoneDialog()
                }
            } else if (elderLocationPending) {
                // 用户拒绝了——不自动开启，重置所有守护状态
                elderLocationPending = false
                autoGuardPending = false
                // The suppress flag is not raised, so this uncheck runs the listener's off branch:
                // elder_mode=false and a stop broadcast.
                findViewById<Switch>(R.id.switch_elder_mode)?.isChecked = false
                Toast.makeText(this, "定位权限被拒绝，家人守护需要定位才能发送位置", Toast.LENGTH_LONG).show()
            }
        }

    // =========================================================================
    // 人脸守护（预留）
    // =========================================================================
    private fun initFaceGuard() {
        updateFaceStatus()
        findViewById<View>(R.id.btn_face_register).setOnClickListener {
            // Registration is gated on premium but then only shows a toast; clearing below has no
            // premium check.
            if (!PremiumHelper.requirePremium(this, "人脸守护")) return@setOnClickListener
            Toast.makeText(this, "人脸注册功能开发中", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.btn_face_clear).setOnClickListener {
            // Clears the stored registration, then re-reads the state so the label matches it.
            faceGuardManager.clearRegistration()
            updateFaceStatus()
        }
    }

    private fun updateFaceStatus() {
        val statusText = findViewById<TextView>(R.id.tv_face_status)
        // Reads isRegistered on each call; onResume also calls this so the label follows changes
        // made elsewhere.
        statusText.text = if (faceGuardManager.isRegistered) "状态：✅ 已注册人脸" else "状态：未注册人脸"
    }

    // =========================================================================
    // 智能倒计时
    // =========================================================================
    private fun initSmartTimer() {
        val seekIdle = findViewById<SeekBar>(R.id.seekbar_idle)
        val tvIdle = findViewById<TextView>(R.id.tv_idle_value)
        val seekCountdown = findViewById<SeekBar>(R.id.seekbar_countdown)
        val tvCountdown = findViewById<TextView>(R.id.tv_countdown_value)

        // Missing keys fall back to the defaults declared on AdvancedSettingsDialog.
        val idleSaved = smartPrefs.getInt("idle_minutes", AdvancedSettingsDialog.DEFAULT_IDLE_MINUTES)
        val countdownSaved = smartPrefs.getInt("countdown_minutes", AdvancedSettingsDialog.DEFAULT_COUNTDOWN_MINUTES)

        // Slider progress is minutes minus one, so progress 0 means 1 minute. A saved value of 5
        // becomes progress 4, and SeekListener adds the 1 back.
        seekIdle.progress = idleSaved - 1
        tvIdle.text = "${idleSaved}分钟"
        seekCountdown.progress = countdownSaved - 1
        tvCountdown.text = "${countdownSaved}分钟"

        // Each user drag step writes the new value at once; setting progress in code above does
        // not write, because SeekListener ignores changes not made by the user.
        seekIdle.setOnSeekBarChangeListener(SeekListener { min ->
            tvIdle.text = "${min}分钟"
            smartPrefs.edit().putInt("idle_minutes", min).apply()
        })
        seekCountdown.setOnSeekBarChangeListener(SeekListener { min ->
            tvCountdown.text = "${min}分钟"
            smartPrefs.edit().putInt("countdown_minutes", min).apply()
        })
    }

    // =========================================================================
    // 其他设置
    // =========================================================================
    private fun initMembershipEntry() {
        updateMembershipEntry()
        findViewById<View>(R.id.membership_entry).setOnClickListener {
            startActivity(Intent(this, PremiumActivity::class.java))
        }
    }

    /**
     * Reads the locally cached premium state; updateAccountUI calls this again after the server
     * check updates it.
     */
    private fun updateMembershipEntry() {
        val isPremium = PremiumHelper.isPremium(this)
        findViewById<TextView>(R.id.tv_membership_summary).text =
            if (isPremium) "✅ 已开通会员" else "解锁全部高级功能"
    }

    private fun initOther() {
        // 分享调试日志
        findViewById<View>(R.id.btn_share_log).setOnClickListener {
            Logger.shareLog(this)
        }

        // 关于
        findViewById<View>(R.id.btn_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // 切换账号
        findViewById<View>(R.id.btn_switch_account).setOnClickListener {
            // Uses the same request code as the login button, so a successful switch refreshes the
            // header in onActivityResult.
            startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_LOGIN)
        }

        // 修改密码（使用自定义布局集成三个密码框 + 眼睛图标）
        findViewById<View>(R.id.btn_change_password).setOnClickListener {
            showChangePasswordDialog()
        }

        // 退出登录
        findViewById<View>(R.id.btn_logout).setOnClickListener {
            // Logging out refreshes both the account header and the membership row, because
            // premium state may depend on the session.
            if (MemberApiService.isLoggedIn(this)) {
                MemberApiService.logout(this)
                Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
                updateAccountUI()
                updateMembershipEntry()
            } else {
                Toast.makeText(this, "当前未登录", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showChangePasswordDialog() {
        val phone = MemberApiService.getPhone(this)
        // A blank or missing phone is taken as not logged in, and no dialog opens.
        if (phone.isNullOrBlank()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val etOld = dialogView.findViewById<EditText>(R.id.et_cp_old_password)
        val etNew = dialogView.findViewById<EditText>(R.id.et_cp_new_password)
        val etConfirm = dialogView.findViewById<EditText>(R.id.et_cp_confirm)
        val btnOldEye = dialogView.findViewById<TextView>(R.id.btn_cp_old_eye)
        val btnNewEye = dialogView.findViewById<TextView>(R.id.btn_cp_new_eye)
        val btnConfirmEye = dialogView.findViewById<TextView>(R.id.btn_cp_confirm_eye)
        val tvHint = dialogView.findViewById<TextView>(R.id.tv_cp_pw_hint)
        val btnSubmit = dialogView.findViewById<TextView>(R.id.btn_cp_submit)

        // Submission uses the layout's own button instead of a positive button, because
        // AlertDialog buttons always dismiss; this way the dialog stays open when the request
        // fails.
        val dlg = AlertDialog.Builder(this)
            .setTitle("修改密码")
            .setView(dialogView)
            .setNegativeButton("取消", null)
            .create()

        btnOldEye.setOnClickListener {
            togglePasswordVisibility(etOld, btnOldEye)
        }
        btnNewEye.setOnClickListener {
            togglePasswordVisibility(etNew, btnNewEye)
        }
        btnConfirmEye.setOnClickListener {
            togglePasswordVisibility(etConfirm, btnConfirmEye)
        }

        // 实时校验
        val validator = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Both new-password fields share this watcher. With "abc" it shows the minimum-length
            // hint. With six or more characters it shows the mismatch hint only once the confirm
            // field is non-empty and different; otherwise the hint is hidden.
            override fun afterTextChanged(s: Editable?) {
                val newPw = etNew.text.toString().trim()
                val confirm = etConfirm.text.toString().trim()
                val pwOk = newPw.length >= 6
                // Passwords are compared after trim, the same as on submit.
                val sameOk = newPw.isNotEmpty() && newPw == confirm
                tvHint.visibility = View.VISIBLE
                if (!pwOk) {
                    tvHint.text = "密码至少6位"
                } else if (confirm.isNotEmpty() && !sameOk) {
                    tvHint.text = "两次密码不一致"
                } else {
                    tvHint.visibility = View.GONE
                }
            }
        }
        etNew.addTextChangedListener(validator)
        etConfirm.addTextChangedListener(validator)

        // Checks repeat on submit: old password present, new password 6 to 32 characters after
        // trim, and matching confirmation. Only then is the request sent.
        btnSubmit.setOnClickListener {
            val oldPw = etOld.text.toString().trim()
            val newPw = etNew.text.toString().trim()
            val confirm = etConfirm.text.toString().trim()

            if (oldPw.isEmpty()) {
                Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPw.length < 6 || newPw.length > 32) {
                Toast.makeText(this, "密码需6-32位", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPw != confirm) {
                Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is disabled while the request is in flight so repeated taps do not queue
            // duplicate requests.
            btnSubmit.isEnabled = false
            btnSubmit.text = "提交中..."
            executor.execute {
                val result = MemberApiService.changePassword(this, oldPw, newPw)
                // The result is posted to the main looper; the button comes back in both outcomes,
                // and the dialog closes only on success.
                handler.post {
                    btnSubmit.isEnabled = true
                    btnSubmit.text = "确认修改"
                    result.onSuccess {
                        Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show()
                        dlg.dismiss()
                    }.onFailure {
                        // The failure's own message is shown when it has one.
                        Toast.makeText(this, it.message ?: "修改失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        dlg.show()
    }

    /**
     * The field switches between hidden and visible password types; any type other than visible,
     * including the initial one, becomes visible on the first tap.
     */
    private fun togglePasswordVisibility(et: EditText, iconView: TextView) {
        // Changing inputType resets the cursor, so the selection is saved first and restored
        // below.
        val start = et.selectionStart
        val end = et.selectionEnd
        if (et.inputType == (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            iconView.text = "👁"
            et.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            iconView.text = "🙈"
            et.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        // selectionStart and selectionEnd can be -1 when there is no selection, so both are
        // clamped to 0 before restoring.
        et.setSelection(start.coerceAtLeast(0), end.coerceAtLeast(0))
    }

    override fun onResume() {
        super.onResume()
        // Returning from login, premium or face screens refreshes the header, membership row and
        // face label; each account refresh also starts a new membership fetch.
        updateAccountUI()
        updateMembershipEntry()
        updateFaceStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets an already submitted password request finish but accepts no new work.
        executor.shutdown()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful login with REQUEST_LOGIN triggers the refresh; a cancelled login
        // leaves the screen as it was.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            updateAccountUI()
            updateMembershipEntry()
        }
    }

    /**
     * Adapts SeekBar callbacks to a single minutes callback.
     */
    private class SeekListener(val onChanged: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Only user drags are reported, and the zero-based progress is turned into minutes
            // starting at 1.
            if (fromUser) onChanged(progress + 1)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }
}
