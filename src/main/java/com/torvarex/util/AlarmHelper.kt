/*
 * Runs a countdown of a given number of minutes that ticks once per second and forwards each tick
 * and the finish to a caller-supplied callback. It also turns remaining milliseconds into a clock
 * string for display. The caller keeps the returned timer and cancels it when needed.
 */
package com.torvarex.util

import android.content.Context
import android.os.CountDownTimer

/**
 * 定时关闭屏幕帮助类
 */
object AlarmHelper {

    private const val ACTION_SCREEN_OFF = "com.torvarex.ACTION_SCREEN_OFF"
    private const val ALARM_REQUEST_CODE = 1001

    // 倒计时回调接口
    interface CountdownCallback {
        fun onTick(millisUntilFinished: Long)   // 每秒回调
        fun onFinish()                           // 倒计时结束回调
    }

    /**
     * 设置倒计时（指定分钟数）
     * 返回 CountDownTimer，调用者可用于取消
     */
    fun setCountdown(
        context: Context,
        minutes: Int,
        callback: CountdownCallback
    ): CountDownTimer {
        // minutes * 60 is computed as Int and only then widened by 1000L, so 5 minutes gives
        // 300000 ms.
        val totalMillis = minutes * 60 * 1000L
        val intervalMillis = 1000L

        val timer = object : CountDownTimer(totalMillis, intervalMillis) {
            override fun onTick(millisUntilFinished: Long) {
                callback.onTick(millisUntilFinished)
            }

            override fun onFinish() {
                callback.onFinish()
            }
        }

        // The timer is started here, so the caller gets back a timer that is already running.
        timer.start()
        return timer
    }

    /**
     * 格式化剩余时间为 "MM:SS" 或 "HH:MM:SS"
     */
    fun formatTime(millisUntilFinished: Long): String {
        // Integer division drops partial seconds: 3725999 ms gives 3725 s, which is 1 h, 2 min and
        // 5 s, shown as "01:02:05"; 59999 ms gives "00:59".
        val totalSeconds = millisUntilFinished / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return when {
            hours > 0 -> String.format("%02d:%02d:%02d", hours, minutes, seconds)
            else -> String.format("%02d:%02d", minutes, seconds)
        }
    }

    /** 预设时间选项（分钟） */
    val PRESET_TIMES = listOf(5, 10, 15, 20, 30)

    /** 默认倒计时分钟 */
    const val DEFAULT_COUNTDOWN_MINUTES = 5
}
