/*
 * Receives the outcome of accepting an invite for phone. On success it saves a login when a token
 * came back, turns on the elder guard, shows the inviter's masked account and refreshes status. On
 * failure it shows the error in a toast.
 */
package com.torvarex

import android.widget.Toast

import com.torvarex.util.Logger
import com.torvarex.util.MemberApiService

// ─── 接受邀请的结果回调（成功时自动登录该成员并开启家人守护）─────
internal class InviteBindResultHandler(
    private val activity: FamilyActivity,
    private val phone: String
) : (Boolean, String, String, String) -> Unit {
    override fun invoke(success: Boolean, acct: String, err: String, vipToken: String) {
        activity.runOnUiThread {
            if (success) {
                // 有返回 token 时自动登录该成员
                if (vipToken.isNotEmpty()) {
                    MemberApiService.saveLogin(activity, phone, vipToken)
                    Logger.e("Family", "acceptInvite: auto-login member $phone as VIP")
                }
                activity.enableElderGuard()
                Toast.makeText(activity, "🎉 绑定成功！已加入 ${activity.maskPhone(acct)} 的家庭守护\n家人守护已自动开启", Toast.LENGTH_LONG).show()
                activity.refreshStatus()
            } else Toast.makeText(activity, "绑定失败：$err", Toast.LENGTH_LONG).show()
        }
    }
}
