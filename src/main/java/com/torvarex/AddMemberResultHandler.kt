/*
 * Receives a success flag and error text after an invite is sent. It switches to the UI thread,
 * shows a toast, and refreshes status only on success.
 */
package com.torvarex

import android.widget.Toast

// 添加成员（发送邀请）请求的结果回调
internal class AddMemberResultHandler(private val activity: FamilyActivity) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, err: String) {
        activity.runOnUiThread {
            if (success) { Toast.makeText(activity, "邀请已发送，等待家人接受", Toast.LENGTH_LONG).show(); activity.refreshStatus() }
            else Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
        }
    }
}
