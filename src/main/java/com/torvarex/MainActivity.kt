/*
 * Runs the app's main screen. It checks the onboarding and privacy flags first, then walks the
 * user through the notification, overlay and device-admin grants before it shows the countdown
 * picker. The chosen duration, from a preset card or a custom entry of 1..9999, lives in
 * selectedMinutes and is persisted in timer_prefs. It reaches FloatingWindowService either by
 * starting the service or, when the service already runs, by a package-scoped broadcast. Three
 * incoming broadcast actions lock or unlock the picker, and onResume queries the lock state again,
 * restores a saved elder guard and refreshes the permission card.
 */
package com.torvarex

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.card.MaterialCardView
import com.torvarex.databinding.ActivityMainBinding
import com.torvarex.service.FloatingWindowService
import com.torvarex.util.AlarmHelper
import com.torvarex.util.AutoRestartConsent
import com.torvarex.util.FamilyManager
import com.torvarex.util.Logger
import com.torvarex.util.ScreenOffHelper

/** 主界面 Activity */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned only after both entry checks in onCreate pass, so any callback that reads it relies
     * on onCreate having got that far; after finish() in onCreate, onResume is not called.
     */
    private lateinit var binding: ActivityMainBinding

    // 倒计时完成广播接收器
    private var countdownFinishedReceiver: BroadcastReceiver? = null

    // 记录UI是否被锁定
    private var isUILocked = false

    // 保存的时间设置
    private val prefs by lazy { getSharedPreferences("timer_prefs", MODE_PRIVATE) }
    /**
     * Key in timer_prefs for the last picked or started duration in minutes; loadSavedTime reads
     * it and saveSelectedTime writes it.
     */
    private val PREF_LAST_MINUTES = "last_minutes"
    /**
     * Used when nothing is stored yet; because card5Min is paired with 5, a fresh install opens
     * with that card highlighted.
     */
    private val DEFAULT_MINUTES = 5

    // 当前选中的时间（分钟）
    private var selectedMinutes = DEFAULT_MINUTES

    // 时间卡片列表，用于管理选中状态
    private lateinit var timeCards: List<Pair<MaterialCardView, Int>>

    // 权限申请后是否自动启动服务
    private var pendingStartService = false

    // ========== 权限请求启动器 ==========

    private val overlayPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) {
        // Only a granted overlay goes on to the next step; otherwise the settings screen would
        // open again on every return.
        if (ScreenOffHelper.canDrawOverlays(this)) checkAndRequestPermissions()
    }

    // The notification permission is asked for once, so a denial goes on to the other steps.
    private var notificationPermissionRequested = false
    /**
     * Both answers re-enter checkAndRequestPermissions. notificationPermissionRequested is already
     * true by then, so that pass skips this step and goes on to the overlay and admin checks
     * instead of asking again.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            checkAndRequestPermissions()
        } else {
            // 即使通知权限被拒绝，也可以继续后续权限申请
            Toast.makeText(this, getString(R.string.toast_notification_denied), Toast.LENGTH_LONG).show()
            // 通知权限被拒后仍继续检查其他权限
            checkAndRequestPermissions()
        }
    }

    /**
     * Set only in ensureElderLocationPermission and never reset, so the location request is made
     * at most once per activity instance even though onResume calls that method every time.
     */
    private var locationPermissionRequested = false
    /**
     * No further permission step follows either answer; a grant is only logged and a denial only
     * shows a toast.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Logger.e("ElderGuard", "MainActivity: 定位权限已授予")
        } else {
            Toast.makeText(this, "定位权限被拒绝，碰撞事件将无法附带位置信息", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 首次启动检查 - 未完成则跳转引导页
        if (!getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).getBoolean("onboarding_done", false)) {
            // Onboarding is checked before privacy consent, so a fresh install sees onboarding
            // first; finish plus return keeps this instance from inflating the layout, registering
            // the receiver or starting any logging.
            startActivity(Intent(this, com.torvarex.activity.OnboardingActivity::class.java))
            finish()
            return
        }

        // 未同意隐私协议则跳转隐私同意界面
        if (!getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false)) {
            startActivity(Intent(this, PrivacyConsentActivity::class.java))
            finish()
            return
        }
        Logger.init(this)
        Logger.logEvent("MainActivity", "onCreate")

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // loadSavedTime must run before setupTimeCards, because setupTimeCards ends with
        // updateTimeCardSelection, which highlights whatever selectedMinutes holds at that moment.
        loadSavedTime()
        setupViews()
        setupTimeCards()
        checkAndRequestPermissions()
        registerCountdownFinishedReceiver()
    }

    /**
     * 注册倒计时完成广播接收器
     */
    private fun registerCountdownFinishedReceiver() {
        // All three actions end in lockUI or unlockUI; only the reply action carries a flag, and a
        // reply without extra_is_locked reads as false and unlocks.
        countdownFinishedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "com.torvarex.ACTION_COUNTDOWN_FINISHED" -> {
                        // 倒计时结束，恢复UI控件状态（解锁）
                        unlockUI()
                    }
                    "com.torvarex.ACTION_LOCK_STATUS_CHANGED" -> {
                        // 锁定状态变化，解锁UI
                        unlockUI()
                    }
                    "com.torvarex.ACTION_REPLY_LOCK_STATUS" -> {
                        // 响应锁定状态查询
                        val isLocked = intent.getBooleanExtra("extra_is_locked", false)
                        if (isLocked) lockUI() else unlockUI()
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction("com.torvarex.ACTION_COUNTDOWN_FINISHED")
            addAction("com.torvarex.ACTION_LOCK_STATUS_CHANGED")
            addAction("com.torvarex.ACTION_REPLY_LOCK_STATUS")
        }
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so only
        // broadcasts from this app reach it; older versions use the two-argument overload without
        // that flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(countdownFinishedReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(countdownFinishedReceiver, filter)
        }
    }

    /**
     * 主动请求服务端当前锁定状态（Activity 从后台返回时调用）
     */
    private fun requestLockStatus() {
        // The query goes out only while the service reports itself running; otherwise nothing is
        // sent and the controls keep their current enabled state.
        if (FloatingWindowService.isRunning()) {
            val intent = Intent("com.torvarex.ACTION_REQUEST_LOCK_STATUS").apply {
                setPackage(packageName)
            }
            sendBroadcast(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 注销广播接收器
        countdownFinishedReceiver?.let {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onDestroy from crashing then. On the early-return paths
            // of onCreate the field is still null, so nothing is unregistered.
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        countdownFinishedReceiver = null
    }

    /**
     * Every step here runs on each return to the foreground, including the first one right after
     * onCreate. Each step must therefore tolerate repeats: the location request and the expiry
     * reminder guard themselves, and the clipboard check clears the clipboard once it acts.
     */
    override fun onResume() {
        super.onResume()
        // 发送设备心跳
        FamilyManager.sendHeartbeat(this)
        checkFamilyClipboard()
        restoreElderGuardIfNeeded()
        ensureElderLocationPermission()
        // 会员到期提醒
        checkExpiryReminder()
        // Refreshing here picks up grants made in system settings while the activity was away, in
        // particular device admin, which is opened with plain startActivity and has no result
        // callback.
        updatePermissionStatus()
        // 恢复悬浮窗显示
        if (FloatingWindowService.isRunning()) {
            // Like every broadcast this screen sends, it is scoped with setPackage so only this
            // app receives it.
            val intent = Intent("com.torvarex.RESTORE_FLOAT").apply {
                setPackage(packageName)
            }
            sendBroadcast(intent)
        }
        // 主动查询锁定状态
        requestLockStatus()
        // 检查是否需要在权限申请完成后启动服务
        if (pendingStartService) {
            pendingStartService = false
            // 不要自动启动服务，让用户手动点击按钮
            // 只是重置状态，不做其他操作
        }
    }

    /**
     * 会员即将到期时提醒，利用用户打开应用的时机触发
     */
    private fun checkExpiryReminder() {
        if (!com.torvarex.util.PremiumHelper.shouldRemindExpiry(this)) {
            return
        }
        // days is only put into the notification and dialog text, for example 3 gives a message
        // saying three days are left.
        val days = com.torvarex.util.PremiumHelper.getRemainingDays(this)
        // 标记已提醒（避免重复弹窗）
        com.torvarex.util.PremiumHelper.markExpiryReminded(this)
        // 发送系统通知
        sendExpiryNotification(days)
        // 弹窗提醒（更醒目）
        AlertDialog.Builder(this)
            .setTitle("会员即将到期")
            .setMessage("您的会员还有 $days 天到期，续费可继续享受家人守护、碰撞提醒等服务。")
            .setPositiveButton("去续费") { _, _ ->
                startActivity(Intent(this, PremiumActivity::class.java))
            }
            .setNegativeButton("知道了", null)
            .show()
    }

    /**
     * 发送到期提醒系统通知
     */
    private fun sendExpiryNotification(days: Long) {
        // Any exception while building or posting the notification is only logged, so
        // checkExpiryReminder still goes on to show its dialog.
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val channelId = "expiry_reminder"
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every reminder.
            val channel = android.app.NotificationChannel(channelId, "会员到期提醒", android.app.NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(channel)
            val intent = Intent(this, PremiumActivity::class.java)
            // The request code and notification id are the same fixed value, so a later reminder
            // replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes the existing
            // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents from Android 12.
            val pi = PendingIntent.getActivity(this, 2001, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("会员即将到期")
                .setContentText("您的会员还有 $days 天到期，点击续费")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            nm.notify(2001, notification)
        } catch (e: Exception) {
            Logger.e("Expiry", "到期通知失败: ${e.message}")
        }
    }

    /**
     * 恢复老人守护：读 guard_state SharedPreferences，若 elder_mode=true 则重新启动服务和守护
     */
    private fun restoreElderGuardIfNeeded() {
        try {
            // 未获得自动重启同意时，不恢复
            if (!AutoRestartConsent.isAllowed(this)) return
            // guard_state is a separate preferences file from timer_prefs, and elder_mode in it
            // defaults to false, so a missing file means nothing is restored.
            val guardPrefs = getSharedPreferences("guard_state", Context.MODE_PRIVATE)
            val elderMode = guardPrefs.getBoolean("elder_mode", false)
            if (!elderMode) return
            Logger.e("ElderGuard", "===MainActivity: 检测到 elder_mode=true，恢复老人守护服务===")
            // Unlike doStartCountdown, this does not check isRunning. It always issues both a
            // service start with extra_guard_type "elder" and the START_ELDER_MODE broadcast, and
            // it does so on every resume while elder_mode stays true.
            val serviceIntent = Intent(this, FloatingWindowService::class.java)
            serviceIntent.putExtra("extra_guard_type", "elder")
            startForegroundService(serviceIntent)
            sendBroadcast(Intent("com.torvarex.START_ELDER_MODE").setPackage(packageName))
        } catch (e: Exception) {
            Logger.e("ElderGuard", "恢复老人守护失败: ${e.message}")
        }
    }

    /**
     * 老人守护开启状态下，如果没有定位权限，申请一次
     */
    private fun ensureElderLocationPermission() {
        try {
            val guardPrefs = getSharedPreferences("guard_state", Context.MODE_PRIVATE)
            if (!guardPrefs.getBoolean("elder_mode", false)) return  // 非老人模式，不需要

            // 已有权限，无需申请
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) return

            // 避免重复请求
            if (locationPermissionRequested) return
            // The flag is set before launch because the system permission dialog pauses and
            // resumes this activity, and that resume calls this method again.
            locationPermissionRequested = true

            Logger.e("ElderGuard", "MainActivity: 检测到家人守护开启但无定位权限，申请中...")
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } catch (e: Exception) {
            Logger.e("ElderGuard", "申请定位权限失败: ${e.message}")
        }
    }

    /**
     * 从 SharedPreferences 加载保存的时间
     */
    private fun loadSavedTime() {
        // Returns DEFAULT_MINUTES when the key is missing. The stored value is not checked again
        // here, and the only writer, saveSelectedTime, is fed from a preset card or a custom value
        // in 1..9999.
        selectedMinutes = prefs.getInt(
            PREF_LAST_MINUTES,
            DEFAULT_MINUTES
        )
    }

    /**
     * 保存选中的时间到 SharedPreferences
     */
    private fun saveSelectedTime(minutes: Int) {
        // Updates both the in-memory selection and the preference; apply writes to disk in the
        // background, but later reads through prefs see the new value at once.
        selectedMinutes = minutes
        prefs.edit().putInt(PREF_LAST_MINUTES, minutes).apply()
    }

    /** 设置视图和点击事件 */
    private fun setupViews() {
        // Device admin is requested with plain startActivity, so a grant shows up only through
        // updatePermissionStatus in onResume.
        binding.btnActivateAdmin.setOnClickListener {
            if (!ScreenOffHelper.isAdminActive(this)) {
                pendingStartService = true
                startActivity(ScreenOffHelper.requestAdmin(this))
            } else {
                Toast.makeText(this, getString(R.string.toast_admin_activated), Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnOverlayPermission.setOnClickListener {
            if (!ScreenOffHelper.canDrawOverlays(this)) {
                pendingStartService = true
                // Overlay goes through the launcher so that, once granted, its callback continues
                // the chain in checkAndRequestPermissions.
                overlayPermissionLauncher.launch(ScreenOffHelper.requestOverlayPermission(this))
            } else {
                Toast.makeText(this, getString(R.string.toast_overlay_granted), Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnStartService.setOnClickListener {
            // 自定义输入框显示且输入有效时，采用输入的时间
            val minutes = binding.etCustomMinutes.text.toString().toIntOrNull()
            // The custom entry wins only while its row is visible and the text parses into
            // 1..9999. For example, "0", "10000" or an empty field keep the card's value, and
            // stale text in a hidden row is ignored.
            if (binding.layoutCustomTime.visibility == View.VISIBLE && minutes != null && minutes in 1..9999) {
                selectedMinutes = minutes
            }
            // checkAllPermissions may open overlay settings; nothing is saved or started unless it
            // returns true.
            if (checkAllPermissions()) {
                // 启动服务前保存当前选中的时间
                saveSelectedTime(selectedMinutes)
                showFloatingWindowWithCountdown(false)
            }
        }

        binding.btnStopService.setOnClickListener {
            // 只结束倒计时，保留悬浮窗功能
            FloatingWindowService.stopTimerOnly(this)
            Toast.makeText(this, getString(R.string.toast_timer_stopped), Toast.LENGTH_SHORT).show()
        }

        binding.btnParentMode.setOnClickListener {
            // Same custom-value rule as the start button; the only difference is that parent mode
            // true is passed on.
            val minutes = binding.etCustomMinutes.text.toString().toIntOrNull()
            if (binding.layoutCustomTime.visibility == View.VISIBLE && minutes != null && minutes in 1..9999) {
                selectedMinutes = minutes
            }
            if (checkAllPermissions()) {
                saveSelectedTime(selectedMinutes)
                showFloatingWindowWithCountdown(true)
            }
        }

        // 高级设置按钮
        binding.btnAdvancedSettings.setOnClickListener {
            startActivity(Intent(this, AdvancedSettingsActivity::class.java))
        }

        // 家人守护入口
        binding.btnFamily.setOnClickListener {
            startActivity(Intent(this, FamilyActivity::class.java))
        }

        // 悬浮窗大小设置
        val floatPrefs = getSharedPreferences("float_settings", MODE_PRIVATE)

        // The size is saved first, then broadcast so a running floating window resizes at once.
        // The three sizes are 100, 70 and 50 dp, and 100 is also the default when none is saved.
        fun setSize(sizeDp: Int) {
            floatPrefs.edit().putInt("float_size_dp", sizeDp).apply()
            // 立刻更新当前悬浮窗尺寸
            val intent = Intent("com.torvarex.SET_FLOAT_SIZE").apply {
                putExtra("extra_float_size", sizeDp)
                setPackage(packageName)
            }
            sendBroadcast(intent)
        }

        binding.btnSizeLarge.setOnClickListener { setSize(100) }
        binding.btnSizeMedium.setOnClickListener { setSize(70) }
        binding.btnSizeSmall.setOnClickListener { setSize(50) }

        binding.btnAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        binding.btnFeedback.setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }

        // 监听自定义时间输入框失去焦点，保存时间
        binding.etCustomMinutes.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // 失去焦点时保存输入的时间
                val input = binding.etCustomMinutes.text.toString()
                // On blur a valid entry is saved and the cards are highlighted again. Non-empty
                // invalid text such as "abc" or "0" is replaced with the current selectedMinutes,
                // and an empty field is left empty without changing the selection.
                val minutes = input.toIntOrNull()
                if (minutes != null && minutes in 1..9999) {
                    selectedMinutes = minutes
                    saveSelectedTime(minutes)
                    updateTimeCardSelection()
                } else if (input.isNotEmpty()) {
                    // 恢复为之前的值
                    binding.etCustomMinutes.setText(selectedMinutes.toString())
                }
            }
        }
    }

    /**
     * 设置时间卡片点击事件
     */
    private fun setupTimeCards() {
        // 按顺序：5, 10, 15, 20, 30分钟, 自定义
        timeCards = listOf(
            binding.card5Min to 5,
            binding.card10Min to 10,
            binding.card15Min to 15,
            binding.card20Min to 20,
            binding.card30Min to 30,
            binding.cardCustom to -1
        )

        // 为每个卡片设置点击事件
        timeCards.forEach { (card, minutes) ->
            card.setOnClickListener {
                // -1 marks the custom card. Choosing it only opens and focuses the input;
                // selectedMinutes stays unchanged until the field loses focus or a start button
                // reads the text.
                if (minutes == -1) {
                    // 自定义时间：显示输入框
                    binding.layoutCustomTime.visibility = View.VISIBLE
                    binding.etCustomMinutes.requestFocus()
                } else {
                    // 预设时间：隐藏输入框，更新选中时间并保存
                    binding.layoutCustomTime.visibility = View.GONE
                    selectedMinutes = minutes
                    saveSelectedTime(minutes)
                }
                // Runs for both kinds of card, so the custom card lights up only when
                // selectedMinutes already falls outside the presets.
                updateTimeCardSelection()
            }
        }

        updateTimeCardSelection()
    }

    /**
     * A preset card lights when its value equals selectedMinutes, and Custom lights when
     * selectedMinutes is not in AlarmHelper.PRESET_TIMES. For example, 12 matches no card value,
     * so only Custom can light, and it does when 12 is not in PRESET_TIMES.
     */
    private fun updateTimeCardSelection() {
        val presets = AlarmHelper.PRESET_TIMES

        timeCards.forEach { (card, minutes) ->
            val isSelected: Boolean = when {
                // 预设时间：精确匹配
                minutes != -1 -> minutes == selectedMinutes
                // 自定义：当前时间不在预设列表中时选中
                else -> selectedMinutes !in presets
            }

            if (isSelected) {
                card.setCardBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.primary, theme)
                )
                // 设置选中文字颜色
                val titleTextView = card.getChildAt(0) as? TextView
                titleTextView?.setTextColor(
                    ResourcesCompat.getColor(resources, R.color.on_primary, theme)
                )
            } else {
                card.setCardBackgroundColor(
                    ResourcesCompat.getColor(resources, R.color.time_unselected, theme)
                )
                // 恢复文字颜色
                val titleTextView = card.getChildAt(0) as? TextView
                titleTextView?.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        if (minutes == -1) R.color.primary else R.color.text_primary,
                        theme
                    )
                )
            }
        }

        // 自定义时间不在预设列表中时，显示输入框并填入当前值
        if (selectedMinutes !in presets && selectedMinutes > 0) {
            binding.layoutCustomTime.visibility = View.VISIBLE
            // The text is rewritten only when it differs, so a field already showing the value
            // keeps its cursor and does not trigger a needless edit.
            if (binding.etCustomMinutes.text.toString() != selectedMinutes.toString()) {
                binding.etCustomMinutes.setText(selectedMinutes.toString())
            }
        }
    }

    /**
     * Works as a chain that the launcher callbacks re-enter: each call makes at most one request
     * and returns, and that request's callback calls back here for the next step. The order is
     * notification (Android 13 and up, once), then overlay, then device admin.
     */
    private fun checkAndRequestPermissions() {
        updatePermissionStatus()
        // 先申请通知权限（Android 13+），让前台服务通知正常显示
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Without the requested flag, a denial would send the callback back here and launch
            // the same request again in a loop.
            if (!notificationPermissionRequested && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionRequested = true
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        // else if makes the admin request wait until overlay is granted. The admin screen has no
        // callback, so the chain ends there and onResume shows the outcome.
        if (!ScreenOffHelper.canDrawOverlays(this)) {
            Toast.makeText(this, getString(R.string.toast_grant_overlay), Toast.LENGTH_LONG).show()
            pendingStartService = true
            overlayPermissionLauncher.launch(ScreenOffHelper.requestOverlayPermission(this))
        } else if (!ScreenOffHelper.isAdminActive(this)) {
            Toast.makeText(this, getString(R.string.toast_activate_admin), Toast.LENGTH_LONG).show()
            pendingStartService = true
            startActivity(ScreenOffHelper.requestAdmin(this))
        }
    }

    private fun showFloatingWindowWithCountdown(isParentMode: Boolean = false) {
        // 先确认自动重启同意，用户同意后才继续倒计时
        AutoRestartConsent.ensureConsent(this) {
            doStartCountdown(isParentMode)
        }
    }

    private fun doStartCountdown(isParentMode: Boolean) {
        // A running service receives the new duration and mode by broadcast instead of a second
        // startForegroundService; otherwise the same two extras travel with the start intent.
        if (FloatingWindowService.isRunning()) {
            val intent = Intent("com.torvarex.ACTION_START_COUNTDOWN").apply {
                putExtra("extra_timer_minutes", selectedMinutes)
                putExtra("extra_parent_mode", isParentMode)
                setPackage(packageName)
            }
            sendBroadcast(intent)
        } else {
            val serviceIntent = Intent(this, FloatingWindowService::class.java).apply {
                putExtra("extra_timer_minutes", selectedMinutes)
                putExtra("extra_parent_mode", isParentMode)
            }
            startForegroundService(serviceIntent)
        }

        // Parent mode keeps this instance alive in the background with its controls locked, so the
        // receiver can still unlock them later. Normal mode finishes the activity, and onDestroy
        // then unregisters the receiver.
        if (isParentMode) {
            lockUI()
            Toast.makeText(this, getString(R.string.toast_parent_mode_locked), Toast.LENGTH_SHORT).show()
            // 只退出MainActivity，但不结束倒计时
            moveTaskToBack(true)
        } else {
            // 普通模式启动倒计时后也退出MainActivity，让悬浮窗接管
            Toast.makeText(this, getString(R.string.toast_countdown_started), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Disables and dims the start, stop and parent buttons, all six cards and the custom input.
     * unlockUI reverses exactly the same set, so a control added to one needs adding to the other.
     */
    private fun lockUI() {
        isUILocked = true
        binding.btnStartService.isEnabled = false
        binding.btnStartService.alpha = 0.5f
        binding.btnStopService.isEnabled = false
        binding.btnStopService.alpha = 0.5f
        binding.btnParentMode.isEnabled = false
        binding.btnParentMode.alpha = 0.5f
        // 锁定时间选择器
        binding.card5Min.isEnabled = false
        binding.card5Min.alpha = 0.5f
        binding.card10Min.isEnabled = false
        binding.card10Min.alpha = 0.5f
        binding.card15Min.isEnabled = false
        binding.card15Min.alpha = 0.5f
        binding.card20Min.isEnabled = false
        binding.card20Min.alpha = 0.5f
        binding.card30Min.isEnabled = false
        binding.card30Min.alpha = 0.5f
        binding.cardCustom.isEnabled = false
        binding.cardCustom.alpha = 0.5f
        binding.etCustomMinutes.isEnabled = false
        binding.layoutCustomTime.alpha = 0.5f
    }

    private fun unlockUI() {
        isUILocked = false
        binding.btnStartService.isEnabled = true
        binding.btnStartService.alpha = 1.0f
        binding.btnStopService.isEnabled = true
        binding.btnStopService.alpha = 1.0f
        binding.btnParentMode.isEnabled = true
        binding.btnParentMode.alpha = 1.0f
        // 解锁时间选择器
        binding.card5Min.isEnabled = true
        binding.card5Min.alpha = 1.0f
        binding.card10Min.isEnabled = true
        binding.card10Min.alpha = 1.0f
        binding.card15Min.isEnabled = true
        binding.card15Min.alpha = 1.0f
        binding.card20Min.isEnabled = true
        binding.card20Min.alpha = 1.0f
        binding.card30Min.isEnabled = true
        binding.card30Min.alpha = 1.0f
        binding.cardCustom.isEnabled = true
        binding.cardCustom.alpha = 1.0f
        binding.etCustomMinutes.isEnabled = true
        binding.layoutCustomTime.alpha = 1.0f
    }

    /**
     * The timer card is shown only when both device admin and overlay are granted; otherwise the
     * permission card replaces it. lockUI and unlockUI also write isEnabled on the start and
     * parent buttons, so whichever runs last decides their state.
     */
    private fun updatePermissionStatus() {
        val adminActive = ScreenOffHelper.isAdminActive(this)
        val overlayGranted = ScreenOffHelper.canDrawOverlays(this)
        val allGranted = adminActive && overlayGranted

        binding.tvAdminStatus.text = getString(if (adminActive) R.string.status_active else R.string.status_inactive)
        binding.tvAdminStatus.setTextColor(ContextCompat.getColor(this, if (adminActive) R.color.status_active else R.color.status_inactive))

        binding.tvOverlayStatus.text = getString(if (overlayGranted) R.string.status_granted else R.string.status_not_granted)
        binding.tvOverlayStatus.setTextColor(ContextCompat.getColor(this, if (overlayGranted) R.color.status_active else R.color.status_inactive))

        if (allGranted) {
            binding.cardPermission.visibility = View.GONE
            binding.cardTimer.visibility = View.VISIBLE
            binding.btnStartService.isEnabled = true
            binding.btnParentMode.isEnabled = true
        } else {
            binding.cardPermission.visibility = View.VISIBLE
            binding.cardTimer.visibility = View.GONE
            binding.btnStartService.isEnabled = false
            binding.btnParentMode.isEnabled = false
        }
    }

    /**
     * Admin is checked first. With neither granted, only the admin toast shows and nothing is
     * launched; with only overlay missing, the overlay settings screen opens.
     */
    private fun checkAllPermissions(): Boolean {
        val adminActive = ScreenOffHelper.isAdminActive(this)
        val overlayGranted = ScreenOffHelper.canDrawOverlays(this)
        if (!adminActive) {
            Toast.makeText(this, getString(R.string.toast_admin_required), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!overlayGranted) {
            Toast.makeText(this, getString(R.string.toast_overlay_required), Toast.LENGTH_SHORT).show()
            overlayPermissionLauncher.launch(ScreenOffHelper.requestOverlayPermission(this))
            return false
        }
        return true
    }

    /**
     * 家人复制的邀请文本（带 FamilyActivity.INVITE_MARKER 和被邀请的手机号）：本机未绑定时
     * 清空剪贴板并打开家人守护页，手机号填入查询框。
     */
    private fun checkFamilyClipboard() {
        // Once this device is a bound member, invite text on the clipboard is ignored entirely.
        if (FamilyManager.isBoundMember(this)) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Only the first clip item is read; an empty clip or an item without text returns early.
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString() ?: return
        if (!text.contains(FamilyActivity.INVITE_MARKER)) return
        // Takes the first run of eleven digits starting with 1 followed by 3 to 9; invite text
        // with the marker but no such run is left on the clipboard untouched.
        val phone = Regex("1[3-9]\\d{9}").find(text)?.value ?: return
        // Clearing the clipboard before opening FamilyActivity stops the next onResume from
        // opening the page again for the same text.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", ""))
        startActivity(Intent(this, FamilyActivity::class.java).putExtra(FamilyActivity.EXTRA_INVITE_PHONE, phone))
    }
}
