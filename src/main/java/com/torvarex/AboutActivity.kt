package com.torvarex

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.torvarex.receiver.DeviceAdminReceiver
import com.torvarex.util.ScreenOffHelper

/**
 * 关于页面 - 显示应用版本信息和提供彻底卸载功能
 * 
 * 卸载会同时：
 * 1. 移除设备管理员权限
 * 2. 弹出 Android 系统卸载确认对话框
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        
        setupToolbar()
        setupContent()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.about_activity_title)
    }

    private fun setupContent() {
        val versionTextView = findViewById<TextView>(R.id.tv_version)
        val copyrightTextView = findViewById<TextView>(R.id.tv_copyright)
        val uninstallButton = findViewById<MaterialButton>(R.id.btn_uninstall)
        
        // 获取并显示版本号
        try {
            // Flag 0 asks for only basic package info, which is enough for versionName. If the
            // lookup throws, the catch below shows the fixed text "1.0.0" instead.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            versionTextView.text = getString(R.string.version_format, versionName)
        } catch (e: Exception) {
            versionTextView.text = getString(R.string.version_format, "1.0.0")
        }
        
        // 显示版权信息
        copyrightTextView.text = getString(R.string.about_copyright)
        
        // 隐私政策（含服务运行与自启动说明）
        findViewById<android.view.View>(R.id.btn_privacy).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }

        // 卸载按钮点击事件
        uninstallButton.setOnClickListener {
            showUninstallDialog()
        }
    }

    /**
     * 显示卸载确认对话框
     * 
     * 点击确认后会：
     * 1. 移除设备管理员权限
     * 2. 启动系统卸载界面
     */
    private fun showUninstallDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.about_uninstall_dialog_title))
            .setMessage(getString(R.string.about_uninstall_dialog_message))
            .setPositiveButton(getString(R.string.about_uninstall_dialog_confirm)) { _, _ ->
                performUninstall()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * 执行彻底卸载操作
     * 
     * 卸载会同时：
     * 1. 移除设备管理员权限
     * 2. 弹出 Android 系统卸载确认对话框
     */
    private fun performUninstall() {
        // 1. 移除设备管理员权限
        if (ScreenOffHelper.isAdminActive(this)) {
            // Android refuses to uninstall an app while it is an active device administrator, so
            // admin rights are removed first. A failure here is only printed, and the uninstall
            // screen still opens.
            try {
                val devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val componentName = ComponentName(this, DeviceAdminReceiver::class.java)
                devicePolicyManager.removeActiveAdmin(componentName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // 2. 启动系统卸载界面
        val intent = Intent(Intent.ACTION_DELETE).apply {
            // The "package:" URI with this app's own package name tells ACTION_DELETE which app to
            // remove. The system then shows its own confirmation, where the user can still cancel
            // even though admin rights are already gone.
            data = Uri.parse("package:$packageName")
        }
        // Nothing waits for the outcome, so finish() closes this screen whether or not the user
        // goes through with the uninstall.
        startActivity(intent)
        
        // 关闭当前 Activity
        finish()
    }

    /**
     * 处理返回按钮点击
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                // Returning true marks the up press as handled, so the superclass never sees it.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
