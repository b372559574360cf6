/*
 * Wraps the two grants the app relies on: device-admin rights, used only to lock the screen at
 * once, and the draw-over-other-apps permission. The request methods only build settings Intents.
 * The caller has to start them and then call the matching check again afterwards.
 */
package com.torvarex.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.torvarex.receiver.DeviceAdminReceiver

/**
 * 息屏帮助类：设备管理员（锁屏）与悬浮窗权限
 */
object ScreenOffHelper {

    /**
     * Names this app's DeviceAdminReceiver, the component that both the status check and the
     * activation request refer to.
     */
    private fun adminComponent(context: Context) = ComponentName(context, DeviceAdminReceiver::class.java)

    private fun policyManager(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun isAdminActive(context: Context): Boolean = policyManager(context).isAdminActive(adminComponent(context))

    /** 激活设备管理员的系统页面 Intent */
    fun requestAdmin(context: Context): Intent =
        Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(context))
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "激活后，倒计时结束时可自动关闭屏幕。仅使用锁屏权限。")
        }

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** 本应用的悬浮窗授权页面 Intent */
    fun requestOverlayPermission(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))

    /**
     * 立即关闭屏幕（DevicePolicyManager.lockNow）。未激活设备管理员时返回 false。
     */
    fun turnScreenOff(context: Context): Boolean {
        // lockNow needs an active admin, so this check comes first, and a missing grant is logged
        // and reported as false.
        if (!isAdminActive(context)) {
            Logger.e("ScreenOff", "设备管理员未激活，无法息屏")
            return false
        }
        policyManager(context).lockNow()
        Logger.logEvent("ScreenOff", "lockNow")
        return true
    }
}
