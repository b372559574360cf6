/*
 * Makes random display codes, and redeems a code by posting it to the member server on a
 * background thread. Membership is granted only from the server's reply, and the result goes back
 * to the caller on the main thread.
 */
package com.torvarex.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 礼品码：生成展示用的随机码；兑换只在会员服务端确认后才开通会员，本地从不认可任何码。
 */
object GiftCodeManager {
    // 去掉易混淆的 0/O、1/I
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    /**
     * With 32 symbols over 10 positions there are 32^10 = 2^50 possible codes.
     */
    private const val CODE_LENGTH = 10
    private val random = SecureRandom()
    /**
     * There is one worker thread, so redemptions run one at a time in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun generateCode(): String = String(CharArray(CODE_LENGTH) { ALPHABET[random.nextInt(ALPHABET.length)] })

    /** 向服务端兑换；callback 在主线程回调（是否成功，服务端消息） */
    fun redeem(context: Context, code: String, callback: (Boolean, String) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            val (success, message) = try {
                val resp = MemberApiService.postJson("/api/gift/redeem", JSONObject().put("code", code), MemberApiService.getToken(app))
                if (resp.optBoolean("ok")) {
                    // Membership is switched on only when the server answers ok, using the end
                    // date that the server returns.
                    PremiumHelper.activateUntil(app, resp.optString("end_date", ""))
                    true to resp.optString("message", "兑换成功")
                } else {
                    false to resp.optString("error", "兑换失败")
                }
            } catch (e: Exception) {
                Logger.e("GiftCode", "redeem failed: ${e.message}")
                false to "网络异常：${e.message}"
            }
            mainHandler.post { callback(success, message) }
        }
    }
}
