package com.torvarex

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.torvarex.databinding.ActivityPremiumBinding
import com.torvarex.util.MemberApiService
import com.torvarex.util.PaymentHelper
import com.torvarex.util.PremiumHelper

/**
 * 会员中心：账号信息、四种套餐（自己开通或送家人）、礼品码入口与联系邮箱
 */
class PremiumActivity : AppCompatActivity() {

    companion object {
        private const val REQUEST_LOGIN = 2002
    }

    private lateinit var binding: ActivityPremiumBinding
    private val userPrefs by lazy { getSharedPreferences("user_account", MODE_PRIVATE) }

    // 当前支付是否为赠送（成功后打开礼品码页）
    private var payingGift = false

    private val payCallback = object : PaymentHelper.PayCallback {
        override fun onSuccess(payChannel: String, outTradeNo: String) {
            Toast.makeText(this@PremiumActivity, "支付成功", Toast.LENGTH_SHORT).show()
            refreshMembership()
            if (payingGift) startActivity(Intent(this@PremiumActivity, GiftQrActivity::class.java))
        }

        override fun onFail(payChannel: String, message: String) {
            Toast.makeText(this@PremiumActivity, "支付失败：$message", Toast.LENGTH_LONG).show()
        }

        override fun onCancel(payChannel: String) {
            Toast.makeText(this@PremiumActivity, "已取消支付", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "会员中心"

        binding.btnLogin.setOnClickListener {
            startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_LOGIN)
        }
        binding.btnEditNickname.setOnClickListener { showNicknameDialog() }

        listOf(
            binding.btnMonthlyBuy to "monthly", binding.btnQuarterlyBuy to "quarterly",
            binding.btnHalfyearBuy to "halfyear", binding.btnYearlyBuy to "yearly"
        ).forEach { (btn, plan) -> btn.setOnClickListener { buy(plan, false) } }
        listOf(
            binding.btnMonthlyGift to "monthly", binding.btnQuarterlyGift to "quarterly",
            binding.btnHalfyearGift to "halfyear", binding.btnYearlyGift to "yearly"
        ).forEach { (btn, plan) -> btn.setOnClickListener { buy(plan, true) } }

        binding.btnGiftCodeEntry.setOnClickListener {
            startActivity(Intent(this, GiftQrActivity::class.java))
        }
        binding.btnContactEmail.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_SENDTO).apply {
                    data = android.net.Uri.parse("mailto:feedback@mail.example")
                    putExtra(Intent.EXTRA_SUBJECT, "会员咨询")
                })
            } catch (e: Exception) {
                Toast.makeText(this, "请复制邮箱：feedback@mail.example", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updateAccountUI()
        if (MemberApiService.isLoggedIn(this)) refreshMembership()
    }

    override fun onDestroy() {
        PaymentHelper.clearCallback(payCallback)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) updateAccountUI()
    }

    /** 赠送套餐使用独立的 key（gift_ 前缀），与自己开通区分 */
    private fun buy(plan: String, gift: Boolean) {
        if (!MemberApiService.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_LOGIN)
            return
        }
        val planKey = if (gift) "gift_$plan" else plan
        AlertDialog.Builder(this)
            .setTitle("选择支付方式")
            .setItems(arrayOf("支付宝", "微信支付")) { _, which ->
                payingGift = gift
                PaymentHelper.startPay(this, planKey, if (which == 0) "alipay" else "wx", payCallback)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateAccountUI() {
        val loggedIn = MemberApiService.isLoggedIn(this)
        binding.layoutNotLoggedIn.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.layoutLoggedIn.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (!loggedIn) return
        val phone = MemberApiService.getPhone(this) ?: ""
        val name = userPrefs.getString("nickname", "")?.takeIf { it.isNotBlank() }
            ?: if (phone.length == 11) "${phone.substring(0, 3)}****${phone.substring(7)}" else phone
        binding.tvNickname.text = name
        binding.tvAvatar.text = name.take(1)
        binding.tvMemberBadge.text = when {
            !PremiumHelper.isPremium(this) -> "免费用户"
            PremiumHelper.getRemainingDays(this) < 0 -> "✅ 永久会员"
            else -> "✅ 会员用户 · 剩余 ${PremiumHelper.getRemainingDays(this)} 天"
        }
    }

    private fun showNicknameDialog() {
        val et = EditText(this).apply {
            setText(userPrefs.getString("nickname", ""))
            hint = "输入昵称"
        }
        AlertDialog.Builder(this)
            .setTitle("修改昵称")
            .setView(et)
            .setPositiveButton("确定") { _, _ ->
                val name = et.text.toString().trim()
                if (name.isNotEmpty()) {
                    userPrefs.edit().putString("nickname", name).apply()
                    updateAccountUI()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 与高级设置相同：以服务端会员状态为准 */
    private fun refreshMembership() {
        Thread {
            val json = MemberApiService.getMembership(this).getOrNull() ?: return@Thread
            runOnUiThread {
                if (json.optBoolean("is_member", false)) PremiumHelper.activateUntil(this, json.optString("end_date", ""))
                else PremiumHelper.clearPremium(this)
                if (!isDestroyed) updateAccountUI()
            }
        }.start()
    }
}
