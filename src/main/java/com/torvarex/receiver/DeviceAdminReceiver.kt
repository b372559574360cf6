package com.torvarex.receiver

import android.content.Context
import android.content.Intent
import com.torvarex.util.Logger

/** 设备管理员接收器：只声明锁屏（force-lock）策略，见 res/xml/device_admin.xml */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
        Logger.logEvent("DeviceAdmin", "已激活")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Logger.logEvent("DeviceAdmin", "已移除")
    }
}
