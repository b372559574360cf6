/*
 * Receives a success flag and message after a remove-member request. On the UI thread it confirms
 * with a toast and refreshes status, or shows the failure message.
 */
package com.torvarex

import android.widget.Toast

// 删除成员请求的结果回调
internal class RemoveMemberResultHandler(
    private val activity: FamilyActivity
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        activity.runOnUiThread {
            if (success) { Toast.makeText(activity, "已删除成员", Toast.LENGTH_SHORT).show(); activity.refreshStatus() }
            else Toast.makeText(activity, "删除失败：$msg", Toast.LENGTH_LONG).show()
        }
    }
}
