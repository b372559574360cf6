/*
 * Runs a purchase: startPay records the callback, creates an order through
 * MemberApiService.postJson on a single background thread, then on the main thread hands the reply
 * to the Alipay or WeChat Pay SDK. Alipay's outcome comes back from the blocking payV2 call on the
 * same executor and goes straight to the given callback. WeChat's outcome arrives separately
 * through onWxPayResult, which reports to currentCallback and then clears it. wxApi must be set up
 * by initWxApi before startWxPay can send anything.
 */
package com.torvarex.util

import android.app.Activity
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 支付辅助类
 *
 * 统一处理支付宝和微信支付的下单、调起和回调
 */
object PaymentHelper {

    // 微信 AppID
    const val WX_APP_ID = "YOUR_WX_APP_ID"

    // 后台单线程执行器
    private val executor = Executors.newSingleThreadExecutor()

    // 当前支付回调（外部注册）
    @Volatile
    var currentCallback: PayCallback? = null

    /**
     * 支付回调接口
     */
    interface PayCallback {
        /** 支付成功，outTradeNo 为订单号 */
        fun onSuccess(payChannel: String, outTradeNo: String)
        /** 支付失败，message 为后端/SDK 返回的错误提示 */
        fun onFail(payChannel: String, message: String)
        /** 用户取消（主动关闭支付页面） */
        fun onCancel(payChannel: String)
    }

    // 微信 API 实例（延迟初始化）
    private var wxApi: IWXAPI? = null

    // ========== 统一支付入口 ==========

    /**
     * 发起支付
     *
     * 流程：后台线程调后端 /api/order/create → 主线程调起支付宝/微信 SDK → 回调
     *
     * @param activity 发起支付的 Activity（用于 SDK 调起和 runOnUiThread）
     * @param planKey 套餐 key
     * @param channel "alipay" 或 "wx"
     * @param callback 支付结果回调
     */
    fun startPay(activity: Activity, planKey: String, channel: String, callback: PayCallback) {
        // Set before any work so a later WeChat result finds it; each new startPay replaces the
        // previous callback.
        currentCallback = callback

        // 微信需要先初始化 API
        if (channel == "wx") {
            // On failure only a toast is shown; the callback is never called for this attempt.
            if (!initWxApi(activity)) {
                Toast.makeText(activity, "微信未安装或版本过低", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // 后台线程调后端下单
        executor.execute {
            try {
                // With no stored session this is "", which is still sent as a Bearer header.
                val token = MemberApiService.getToken(activity)
                val body = JSONObject().apply {
                    put("plan", planKey)
                    put("channel", channel)
                }
                // Blocks this executor thread; its IOException or JSONException is caught below
                // and reported as onFail.
                val resp = MemberApiService.postJson("/api/order/create", body, token)

                // The SDK launch and every callback below happen on the main thread.
                activity.runOnUiThread {
                    if (!resp.optBoolean("ok", false)) {
                        val err = resp.optString("error", "下单失败")
                        callback.onFail(channel, err)
                        return@runOnUiThread
                    }

                    if (channel == "alipay") {
                        val orderInfo = resp.optString("orderStr", "")
                        val outTradeNo = resp.optString("out_trade_no", "")
                        // An empty orderStr fails without touching the SDK, while an empty
                        // out_trade_no is passed on unchanged.
                        if (orderInfo.isEmpty()) {
                            callback.onFail(channel, "支付宝订单参数为空")
                        } else {
                            startAlipay(activity, orderInfo, outTradeNo, callback)
                        }
                    } else if (channel == "wx") {
                        // optJSONObject gives null when "params" is missing or not an object.
                        val params = resp.optJSONObject("params")
                        if (params == null) {
                            callback.onFail(channel, "微信订单参数为空")
                        } else {
                            startWxPay(activity, params, callback)
                        }
                    } else {
                        callback.onFail(channel, "未知支付渠道")
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    // An exception with no message reports the fallback "网络异常".
                    callback.onFail(channel, e.message ?: "网络异常")
                }
            }
        }
    }

    // ========== 支付宝支付 ==========

    /**
     * 使用 PayTask 调起支付宝 SDK
     *
     * payV2 在后台线程调用，结果通过 runOnUiThread 回调。
     */
    private fun startAlipay(
        activity: Activity,
        orderInfo: String,
        outTradeNo: String,
        callback: PayCallback
    ) {
        // 调起支付宝时，用 executor 异步执行
        executor.execute {
            val payTask = PayTask(activity)
            // payV2 blocks until the Alipay flow ends, which is why it runs on the executor rather
            // than the UI thread.
            val result = payTask.payV2(orderInfo, true)

            // Missing keys in the result map become "", which falls into the failure branch below.
            val resultStatus = result["resultStatus"] ?: ""
            val memo = result["memo"] ?: ""

            // 支付宝返回后，无论成功失败都需要回调
            activity.runOnUiThread {
                when (resultStatus) {
                    // 9000 = 成功
                    "9000" -> {
                        callback.onSuccess("alipay", outTradeNo)
                    }
                    // 6001 = 用户中途取消
                    "6001" -> {
                        callback.onCancel("alipay")
                    }
                    // 其他 = 失败
                    else -> {
                        // E.g. status "4000" with an empty memo reports "支付失败(4000)".
                        val errMsg = if (memo.isNotEmpty()) memo else "支付失败($resultStatus)"
                        callback.onFail("alipay", errMsg)
                    }
                }
            }
        }
    }

    // ========== 微信支付 ==========

    /**
     * 初始化微信 API（延迟初始化）
     */
    private fun initWxApi(activity: Activity): Boolean {
        if (wxApi == null) {
            // Created once, from the first activity passed, and reused afterwards.
            wxApi = WXAPIFactory.createWXAPI(activity, WX_APP_ID, true)
        }
        val api = wxApi ?: return false
        // Returning false here sends startPay to its toast path; registerApp runs on every
        // successful check.
        if (!api.isWXAppInstalled) return false
        api.registerApp(WX_APP_ID)
        return true
    }

    /**
     * 调起微信支付
     *
     * @param params 后端返回的 params JSON，需转为 PayReq 传给微信 SDK
     */
    private fun startWxPay(activity: Activity, params: JSONObject, callback: PayCallback) {
        // If wxApi was never created this returns without calling the callback.
        val api = wxApi ?: return

        // Each field is copied from the matching params key; missing keys become "" through
        // optString.
        val req = PayReq().apply {
            appId = params.optString("appid")
            partnerId = params.optString("partnerid")
            prepayId = params.optString("prepayid")
            packageValue = params.optString("package")
            nonceStr = params.optString("noncestr")
            timeStamp = params.optString("timestamp")
            sign = params.optString("sign")
        }

        api.sendReq(req)
        // 微信支付结果通过 onWxPayResult 交给 currentCallback
    }

    /**
     * 微信支付回调结果
     *
     * @param errCode 0=成功, -2=用户取消, 其他=失败
     */
    fun onWxPayResult(errCode: Int) {
        // Local copy so a concurrent clearCallback cannot null the reference partway through.
        val callback = currentCallback
        val errMsg = when (errCode) {
            0 -> null
            -2 -> "用户取消"
            else -> "微信支付失败($errCode)"
        }
        if (callback != null) {
            when {
                // WeChat results carry no order number here, so onSuccess gets an empty
                // outTradeNo.
                errCode == 0 -> callback.onSuccess("wx", "")
                errCode == -2 -> callback.onCancel("wx")
                else -> callback.onFail("wx", errMsg ?: "未知错误")
            }
        }
        // Cleared after every result, so a second result for the same payment reaches no callback;
        // the Alipay path leaves currentCallback set.
        currentCallback = null
    }

    // ========== 取消清理 ==========

    /**
     * 清除回调引用
     */
    fun clearCallback(cb: PayCallback) {
        // Identity check, so a caller can remove only its own callback and not one registered by a
        // newer startPay.
        if (currentCallback === cb) {
            currentCallback = null
        }
    }
}
