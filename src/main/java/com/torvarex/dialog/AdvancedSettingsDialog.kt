/*
 * Shows a dialog with two sliders that set idle minutes (1 to 60) and countdown minutes (1 to 30),
 * and keeps both in a private SharedPreferences file. onCreate inflates the layout, then initViews
 * binds the views and listeners, and loadSettings fills them from storage. That order matters
 * because loadSettings writes into views and slider ranges that only initViews sets up. Each user
 * drag writes the new value straight to storage, so there is no separate save step. The public
 * getters read the same keys and return stored values or defaults even if the dialog is never
 * shown.
 */
package com.torvarex.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.SeekBar
import android.widget.TextView
import com.torvarex.R
import com.torvarex.util.Logger

/**
 * 高级设置对话框。
 * 提供滑块来调整休眠时间和倒计时时长。
 */
class AdvancedSettingsDialog(
    context: Context,
    private val onShareLogClick: () -> Unit
) : Dialog(context) {

    /**
     * Load, save and the getters all use this file name and these keys; if any of them differ,
     * reads fall back to the defaults.
     */
    companion object {
        private const val PREFS_NAME = "smart_timer_settings"
        private const val KEY_IDLE_MINUTES = "idle_minutes"
        private const val KEY_COUNTDOWN_MINUTES = "countdown_minutes"

        const val MIN_IDLE_MINUTES = 1
        const val MAX_IDLE_MINUTES = 60
        const val DEFAULT_IDLE_MINUTES = 8

        const val MIN_COUNTDOWN_MINUTES = 1
        const val MAX_COUNTDOWN_MINUTES = 30
        const val DEFAULT_COUNTDOWN_MINUTES = 1
    }

    /**
     * These are null until initViews binds them, so every ?. access before that does nothing.
     */
    private var tvIdleValue: TextView? = null
    private var tvCountdownValue: TextView? = null
    private var seekBarIdle: SeekBar? = null
    private var seekBarCountdown: SeekBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_advanced_settings)
        // Makes the window background transparent, so only the layout's own drawable shows around
        // the content.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        initViews()
        loadSettings()
    }

    private fun initViews() {
        tvIdleValue = findViewById(R.id.tv_idle_value)
        tvCountdownValue = findViewById(R.id.tv_countdown_value)
        seekBarIdle = findViewById(R.id.seekbar_idle)
        seekBarCountdown = findViewById(R.id.seekbar_countdown)

        // The caller's callback runs first, and the dialog closes only after it returns.
        findViewById<View>(R.id.btn_share_log)?.setOnClickListener {
            onShareLogClick()
            dismiss()
        }

        // Idle Time SeekBar
        seekBarIdle?.apply {
            // SeekBar progress starts at 0, so the slider stores an offset from the minimum: max
            // 59 gives progress 0..59 for 1..60 minutes.
            max = MAX_IDLE_MINUTES - MIN_IDLE_MINUTES
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only drags save; the progress set in loadSettings reports fromUser false, so
                    // loading never writes back to storage.
                    if (fromUser) {
                        // For example, progress 7 becomes 8 minutes.
                        val value = progress + MIN_IDLE_MINUTES
                        tvIdleValue?.text = context.getString(R.string.advanced_idle_value, value)
                        // This saves on every progress step during a drag, not on release, so
                        // storage always matches the label.
                        saveIdleMinutes(value)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }

        // Countdown SeekBar
        seekBarCountdown?.apply {
            // Uses the same offset scheme: max 29 gives progress 0..29 for 1..30 minutes.
            max = MAX_COUNTDOWN_MINUTES - MIN_COUNTDOWN_MINUTES
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        val value = progress + MIN_COUNTDOWN_MINUTES
                        tvCountdownValue?.text = context.getString(R.string.advanced_countdown_value, value)
                        saveCountdownMinutes(value)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }

        findViewById<View>(R.id.btn_close)?.setOnClickListener {
            dismiss()
        }
    }

    private fun loadSettings() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When a key is missing, such as on first launch, the defaults of 8 and 1 minutes are
        // used.
        val idleMinutes = prefs.getInt(KEY_IDLE_MINUTES, DEFAULT_IDLE_MINUTES)
        val countdownMinutes = prefs.getInt(KEY_COUNTDOWN_MINUTES, DEFAULT_COUNTDOWN_MINUTES)

        tvIdleValue?.text = context.getString(R.string.advanced_idle_value, idleMinutes)
        tvCountdownValue?.text = context.getString(R.string.advanced_countdown_value, countdownMinutes)

        // Reverses the offset: 8 idle minutes sets progress 7. This depends on initViews having
        // already set max; with the default max, values could clamp differently.
        seekBarIdle?.progress = idleMinutes - MIN_IDLE_MINUTES
        seekBarCountdown?.progress = countdownMinutes - MIN_COUNTDOWN_MINUTES

        Logger.logEvent("AdvancedSettings", "Loaded: idle=${idleMinutes}min, countdown=${countdownMinutes}min")
    }

    private fun saveIdleMinutes(minutes: Int) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_IDLE_MINUTES, minutes)
            .apply()
        Logger.logEvent("AdvancedSettings", "Saved idle minutes: $minutes")
    }

    private fun saveCountdownMinutes(minutes: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_COUNTDOWN_MINUTES, minutes)
            .apply()
        Logger.logEvent("AdvancedSettings", "Saved countdown minutes: $minutes")
    }

    /**
     * Reads storage on each call and does not depend on the views, so it works before onCreate or
     * after dismiss.
     */
    fun getIdleMinutes(): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_IDLE_MINUTES, DEFAULT_IDLE_MINUTES)
    }

    fun getCountdownMinutes(): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_COUNTDOWN_MINUTES, DEFAULT_COUNTDOWN_MINUTES)
    }
}
