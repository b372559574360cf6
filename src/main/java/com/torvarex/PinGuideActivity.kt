/*
 * Shows a guide that asks the parent to turn on system screen pinning, and adapts its wording to
 * whether lock-task mode is already active. isLockTaskActive is checked when the screen opens to
 * set the status text, and again on each tap of the start button. When pinned, the screen closes
 * itself after a short pause. Otherwise it closes at once so the parent can pin the app from
 * recent tasks. Skipping closes the screen with a warning.
 */
package com.torvarex

import android.app.Activity
import android.app.ActivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.torvarex.util.Logger

/**
 * 家长引导页：引导家长使用系统「屏幕固定」，防止孩子退出本 App
 */
class PinGuideActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_guide)

        Logger.logEvent("PinGuide", "引导页打开")

        val statusText = findViewById<TextView>(R.id.tv_pin_guide_status)
        val startBtn = findViewById<Button>(R.id.btn_pin_guide_start)
        val skipBtn = findViewById<Button>(R.id.btn_pin_guide_skip)

        // 如果已经处于固定模式，调整文案引导
        if (isLockTaskActive()) {
            statusText.text = "✅ 屏幕固定已生效，孩子退不出去"
            startBtn.text = "知道了"
        }

        // ── 开始固定 ──
        startBtn.setOnClickListener {
            if (isLockTaskActive()) {
                statusText.text = "✅ 屏幕固定已生效，孩子退不出去"
                Toast.makeText(this, "✅ 守护生效，孩子退不出去", Toast.LENGTH_SHORT).show()
                startBtn.text = "知道了"
                // 已生效时直接关闭引导页
                startBtn.postDelayed({
                    finish()
                }, 1200)
            } else {
                // 未生效时只关闭引导页，引导家长去系统最近任务自己操作
                Logger.logEvent("PinGuide", "家长点击开始固定，当前未固定")
                Toast.makeText(this, "请按步骤在最近任务里固定孩子 App", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        // 跳过（不 Pin）
        skipBtn.setOnClickListener {
            Logger.logEvent("PinGuide", "家长跳过固定")
            Toast.makeText(this, "未固定，孩子可能从最近任务退出", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Any exception from the service lookup or the query yields false, so the screen falls back to
     * its not-pinned wording.
     */
    private fun isLockTaskActive(): Boolean {
        return try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            am.isInLockTaskMode
        } catch (e: Exception) {
            false
        }
    }
}
