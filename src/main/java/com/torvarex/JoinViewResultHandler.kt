/*
 * Receives the outcome of looking up an invite for phone and handles it on the UI thread. The
 * cases are checked in a fixed order: a non-empty err wins, then found, then isMember, and
 * otherwise a "not found" toast. The button is restored before any branch runs, so the user can
 * query again whatever the result.
 */
package com.torvarex

import android.content.Intent
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

// ─── 查询邀请的结果回调（错误 → 找到邀请 → 会员账号 → 未找到）────────────────────────────
internal class JoinViewResultHandler(
    private val activity: FamilyActivity,
    private val joinBtn: Button,
    private val phone: String
) : (Boolean, String, String, Boolean, String) -> Unit {
    override fun invoke(
        found: Boolean, account: String, token: String, isMember: Boolean, err: String
    ) {
        activity.runOnUiThread {
            joinBtn.isEnabled = true
            joinBtn.text      = "查询邀请"

            // Because err is checked first, a reply carrying both an error and found=true shows
            // only the error.
            if (err.isNotEmpty()) {
                Toast.makeText(activity, err, Toast.LENGTH_LONG).show()
            } else if (found) {
                // 找到邀请，弹窗让用户确认绑定
                activity.showInviteDialog(phone, account)
            } else if (isMember) {
                // 被守护者自己是会员账号
                AlertDialog.Builder(activity)
                    .setTitle("👑 检测到会员账号")
                    .setMessage("手机号 $phone 是会员账号，可以直接登录。\n\n要前往登录窗口吗？")
                    .setPositiveButton("去登录") { _, _ ->
                        val intent = Intent(activity, LoginActivity::class.java).apply {
                            // The prefill_phone extra hands the queried phone number to
                            // LoginActivity.
                            putExtra("prefill_phone", phone)
                        }
                        activity.startActivity(intent)
                    }
                    .setNegativeButton("取消", null).show()
            } else {
                Toast.makeText(activity, "未找到邀请，请确认手机号或让家人重新添加", Toast.LENGTH_LONG).show()
            }
        }
    }
}
