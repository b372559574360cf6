/*
 * STAND-IN for the Alipay SDK's PayTask (com.alipay.sdk.app). Alipay is a billing service and is
 * not reached from here: payV2 never contacts a network and always answers unpaid (resultStatus
 * 4000, never 9000), so no purchase can succeed through it.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> = mapOf(
        "resultStatus" to "4000",
        "memo" to "支付宝不可用（替身），订单未支付",
        "result" to ""
    )
}
