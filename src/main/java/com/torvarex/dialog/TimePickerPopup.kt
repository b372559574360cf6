/*
 * Builds a popup of preset minute choices from AlarmHelper.PRESET_TIMES entirely in code, with no
 * layout file. The init block stacks a title, one blue rounded button per preset, a divider and a
 * red exit entry in a vertical LinearLayout, and sets that layout as the content view. Callers
 * register listeners through the two setters and then call show. Each entry calls its listener, if
 * one is set, and then dismisses the popup. Listeners are read at click time, so they only need to
 * be set before the user taps.
 */
package com.torvarex.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torvarex.R
import com.torvarex.util.AlarmHelper

/**
 * 时间选择弹窗。PopupWindow 形式展示快捷时间选项。
 * 每个按钮为蓝色圆角背景、白色文字。
 */
class TimePickerPopup(
    private val context: Context,
    private val anchorView: View
) : PopupWindow() {

    /**
     * These stay null until a setter runs; a tap with no listener only dismisses the popup.
     */
    private var onTimeSelectedListener: ((Int) -> Unit)? = null
    private var onExitListener: (() -> Unit)? = null

    init {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // Padding, margins and width in this class are raw pixels, not dp, so on-screen
            // spacing changes with screen density.
            setPadding(48, 32, 48, 32)
        }

        val title = TextView(context).apply {
            text = context.getString(R.string.time_picker_title)
            textSize = 18f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }
        layout.addView(title)

        // Adds one button per preset in list order; an empty list leaves only the title, divider
        // and exit entry.
        AlarmHelper.PRESET_TIMES.forEach { minutes ->
            val btn = createTimeButton(minutes)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = 12
                bottomMargin = 12
            }
            layout.addView(btn, lp)
        }

        // 分隔线
        val divider = View(context).apply {
            setBackgroundColor(Color.LTGRAY)
        }
        // Gives a 2 px line that spans the full width, with 16 px of space above and below.
        val divLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            2
        ).apply {
            topMargin = 16
            bottomMargin = 16
        }
        layout.addView(divider, divLp)

        // 退出按钮（红色文字）
        val exitBtn = TextView(context).apply {
            text = context.getString(R.string.time_picker_exit)
            textSize = 18f
            setTextColor(Color.RED)
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 8)
            setOnClickListener {
                // The exit listener runs before dismiss, and the popup closes even when no
                // listener is set.
                onExitListener?.invoke()
                dismiss()
            }
        }
        layout.addView(exitBtn)

        contentView = layout
        // Width is fixed at 550 px, while height follows the number of preset rows.
        width = 550
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 32f
        })
        elevation = 24f
        // With a background drawable set, this lets a tap outside the popup close it.
        isOutsideTouchable = true
    }

    private fun createTimeButton(minutes: Int): TextView {
        return TextView(context).apply {
            text = formatTimeText(minutes)
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER

            setPadding(0, 28, 0, 28)

            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(context, R.color.floating_blue))
                cornerRadius = 20f
            }

            setOnClickListener {
                // Each button's lambda captures its own minutes, so the listener receives the
                // value of the preset that was tapped.
                onTimeSelectedListener?.invoke(minutes)
                dismiss()
            }
        }
    }

    /**
     * 格式化时间文本。
     */
    private fun formatTimeText(minutes: Int): String {
        // Fills the minutes_format string resource with the integer.
        return context.getString(R.string.minutes_format, minutes)
    }

    fun show() {
        // The anchor only identifies the window to attach to; the popup appears centered in that
        // window, not next to the anchor.
        showAtLocation(anchorView, Gravity.CENTER, 0, 0)
    }

    fun setOnTimeSelectedListener(listener: (Int) -> Unit) {
        onTimeSelectedListener = listener
    }

    fun setOnExitListener(listener: () -> Unit) {
        onExitListener = listener
    }
}
