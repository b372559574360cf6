package com.torvarex.view

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.torvarex.R

class LockOverlay(context: Context) : FrameLayout(context) {

    private val pinInput = StringBuilder()
    private val pinDots = arrayOfNulls<View>(4)
    private var lockPin: String? = null
    private var unlocked = false

    private lateinit var lockIndicator: TextView
    private lateinit var emergencyButton: TextView
    private lateinit var pinPadContainer: LinearLayout
    private lateinit var pinErrorText: TextView
    private lateinit var unlockButton: TextView

    var isElderlyMode = false

    var isParentMode = false

    var onUnlocked: (() -> Unit)? = null
    var onEscapeDetected: (() -> Unit)? = null

    companion object {
        val ELDER_WHITELIST = setOf(
            "com.android.dialer", "com.android.contacts", "com.android.mms",
            "com.huawei.contacts", "com.android.incallui"
        )
        val PARENT_BLOCK_LIST = setOf(
            "com.android.settings", "com.android.packageinstaller",
            "com.android.vending", "com.tencent.mm", "com.eg.android.AlipayGphone"
        )
    }

    init {
        // With the translucent pixel format the screen underneath stays visible; only the child
        // views draw.
        setBackgroundColor(Color.TRANSPARENT)
        isFocusableInTouchMode = true
        isFocusable = true

        lockIndicator = TextView(context).apply {
            text = context.getString(R.string.overlay_locked)
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#CC000000"))
            setPadding(32, 16, 32, 16)
            visibility = View.GONE
        }
        addView(lockIndicator, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.TOP
        ).apply { topMargin = dp(80) })

        emergencyButton = TextView(context).apply {
            text = context.getString(R.string.emergency_call)
            textSize = 14f
            setTextColor(Color.parseColor("#FF6B6B"))
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(8), dp(24), dp(8))
            setBackgroundColor(Color.parseColor("#33FFFFFF"))
            visibility = View.GONE
            // The emergency button reports through onEscapeDetected, not onUnlocked.
            setOnClickListener { onEscapeDetected?.invoke() }
        }
        addView(emergencyButton, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.TOP
        ).apply { topMargin = dp(140) })

        buildPinPad()

        buildSwipeUnlock()

        updateVisualStyle()
    }

    fun setTemporaryPin(pin: String) {
        lockPin = pin
        // A new PIN locks the overlay again after an earlier unlock.
        unlocked = false
        pinInput.clear()
        updatePinDots()
        // This visibility is only provisional, because updateVisualStyle below may override it.
        // For example, elderly mode always hides the pad.
        pinPadContainer.visibility = if (pin.isNotEmpty()) View.VISIBLE else View.GONE
        pinErrorText.visibility = View.GONE
        updateVisualStyle()
    }

    fun clearPin() {
        lockPin = null
        pinInput.clear()
        updatePinDots()
        pinPadContainer.visibility = View.GONE
        pinErrorText.visibility = View.GONE
        updateVisualStyle()
    }

    private fun buildPinPad() {
        pinPadContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
        }

        val dotRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        for (i in 0 until 4) {
            val dot = View(context).apply {
                setBackgroundResource(R.drawable.shape_dot_inactive)
                layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply {
                    setMargins(dp(6), 0, dp(6), 0)
                }
            }
            pinDots[i] = dot
            dotRow.addView(dot)
        }
        pinPadContainer.addView(dotRow)

        pinErrorText = TextView(context).apply {
            text = context.getString(R.string.pin_incorrect)
            textSize = 12f
            setTextColor(Color.parseColor("#FF6B6B"))
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        pinPadContainer.addView(pinErrorText)

        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("", "0", "←")
        ).forEach { row -> pinPadContainer.addView(createPinRow(row)) }

        addView(pinPadContainer, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    private fun createPinRow(keys: List<String>): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            keys.forEach { key ->
                addView(TextView(context).apply {
                    text = key
                    textSize = 24f
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setPadding(dp(28), dp(16), dp(28), dp(16))
                    // The blank key gets no listener and only keeps the last row aligned under the
                    // digit columns.
                    if (key.isNotEmpty()) {
                        setOnClickListener { onPinKey(key) }
                    }
                })
            }
        }
    }

    /**
     * Input is capped at 4 digits, and the check runs as soon as the fourth digit lands. Backspace
     * on empty input is a no-op.
     */
    private fun onPinKey(key: String) {
        if (key == "←") {
            if (pinInput.isNotEmpty()) pinInput.deleteCharAt(pinInput.length - 1)
        } else if (pinInput.length < 4) {
            pinInput.append(key)
        }
        updatePinDots()
        if (pinInput.length == 4) checkPin()
    }

    private fun updatePinDots() {
        for (i in 0 until 4) {
            // Dot i is activated for each digit entered. For example, 2 digits activate dots 0 and
            // 1.
            pinDots[i]?.isActivated = i < pinInput.length
        }
    }

    /**
     * With no PIN set, lockPin is null and four digits never match it. A wrong entry clears the
     * input, and the error text stays shown until a correct PIN, setTemporaryPin or clearPin.
     */
    private fun checkPin() {
        if (pinInput.toString() == lockPin) {
            unlocked = true
            pinErrorText.visibility = View.GONE
            onUnlocked?.invoke()
        } else {
            pinErrorText.visibility = View.VISIBLE
            pinInput.clear()
            updatePinDots()
        }
    }

    private fun buildSwipeUnlock() {
        unlockButton = TextView(context).apply {
            text = context.getString(R.string.swipe_to_unlock)
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setPadding(dp(32), dp(12), dp(32), dp(12))
            visibility = View.GONE
            setOnClickListener { onUnlocked?.invoke() }
        }
        addView(unlockButton, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        ).apply { bottomMargin = dp(100) })
    }

    fun setupEmergencyCall(phone: String) {
        emergencyButton.text = "📞 $phone"
        updateVisualStyle()
    }

    /**
     * Swallows only the down event of Home, Recents and Back so the overlay keeps key focus; up
     * events and every other key go on to the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_BACK -> return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // 未解锁时若焦点丢失，延迟后重新获取焦点
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus && !unlocked) {
            // The 200 ms delay gives the window that took focus time to settle. The second check
            // of unlocked covers a correct PIN entered during that wait.
            postDelayed({
                if (!unlocked) {
                    requestFocus()
                }
            }, 200)
        }
    }

    fun showLockIndicator() { lockIndicator.visibility = View.VISIBLE }
    fun hideLockIndicator() { lockIndicator.visibility = View.GONE }

    /**
     * Elderly mode wins over parent mode, and both win over the PIN-based default. Setting either
     * flag does nothing visible until setTemporaryPin, clearPin or setupEmergencyCall runs this
     * again.
     */
    private fun updateVisualStyle() {
        when {
            isElderlyMode -> {
                emergencyButton.visibility = View.VISIBLE
                unlockButton.visibility = View.VISIBLE
                pinPadContainer.visibility = View.GONE
                lockIndicator.visibility = View.VISIBLE
            }
            isParentMode -> {
                emergencyButton.visibility = View.GONE
                pinPadContainer.visibility = View.VISIBLE
                unlockButton.visibility = View.GONE
                lockIndicator.visibility = View.VISIBLE
            }
            else -> {
                emergencyButton.visibility = View.GONE
                // An empty PIN counts as no PIN here, so setTemporaryPin("") leaves the swipe
                // button shown.
                if (!lockPin.isNullOrEmpty()) {
                    // PIN 解锁: 显示密码键盘, 隐藏滑动解锁
                    pinPadContainer.visibility = View.VISIBLE
                    unlockButton.visibility = View.GONE
                } else {
                    // 任意解锁: 隐藏密码键盘, 显示滑动解锁
                    pinPadContainer.visibility = View.GONE
                    unlockButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Full-screen overlay window for WindowManager.addView; this window type needs the overlay
     * permission. FLAG_NOT_FOCUSABLE is absent, so the window can take key focus for
     * dispatchKeyEvent.
     */
    fun createLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, dp(80) = 220 and dp(6) =
     * 16.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
