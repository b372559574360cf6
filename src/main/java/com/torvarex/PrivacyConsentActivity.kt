/*
 * Blocks use of the app until the user consents to the privacy policy, which is shown in a WebView
 * above a checkbox, an agree button and a disagree link. Agreeing only works with the box ticked.
 * It stores privacy_agreed in timer_prefs and replaces this screen with MainActivity. Disagreeing
 * ends the activities and the process. The back key shows a reminder instead of leaving.
 */
package com.torvarex

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * 隐私政策强制同意页
 * - 用户勾选同意后写入 SharedPreferences，跳转主界面
 * - 「不同意」则退出整个 App
 * - 物理返回键被拦截，仅提示阅读
 */
class PrivacyConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_consent)

        val webView = findViewById<WebView>(R.id.web_privacy)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = false
        webView.loadUrl("file:///android_asset/privacy.html")

        val checkAgree = findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree   = findViewById<Button>(R.id.btn_agree)
        val tvDisagree = findViewById<TextView>(R.id.tv_disagree)

        // ── 同意并进入 ─────────────────────────────────
        btnAgree.setOnClickListener {
            if (!checkAgree.isChecked) {
                Toast.makeText(this, "请先勾选「我已阅读并同意《隐私政策》」", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 写入本地标记（永久同意）
            getSharedPreferences("timer_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("privacy_agreed", true)
                .apply()

            startActivity(Intent(this, MainActivity::class.java))
            finish()   // 销毁同意页
        }

        // ── 不同意：彻底退出整个 App ────────────────────
        tvDisagree.setOnClickListener {
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity; killProcess then ends the process itself.
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * super is not called, so the default back handling that would finish this screen never runs.
     */
    override fun onBackPressed() {
        // 强制页：阻断返回，提示阅读
        Toast.makeText(this, "请先阅读并同意隐私政策后使用本应用", Toast.LENGTH_SHORT).show()
    }
}
