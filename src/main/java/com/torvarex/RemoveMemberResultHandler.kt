package com.torvarex

import android.widget.Toast

// 删除成员请求的结果回调
internal class RemoveMemberResultHandler(
    private val activity: FamilyActivity
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        val act = activity
        // The result may arrive off the main thread, so the toast and refresh run on the UI
        // thread.
        act.runOnUiThread {
            // Refreshing after success drops the removed member from the view.
            if (success) { Toast.makeText(act, "已删除成员", Toast.LENGTH_SHORT).show(); act.refreshStatus() }
            else Toast.makeText(act, "删除失败：$msg", Toast.LENGTH_LONG).show()
        }
    }
}
