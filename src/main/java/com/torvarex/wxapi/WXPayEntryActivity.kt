/*
 * Receives WeChat SDK callbacks. Each incoming Intent, whether at creation or re-delivered, is
 * passed to the SDK, which calls onResp. Pay results are forwarded by error code, and the activity
 * then closes.
 */
package com.torvarex.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.torvarex.util.PaymentHelper

/**
 * 微信支付结果回调页（微信 SDK 约定的 <包名>.wxapi.WXPayEntryActivity），
 * 把 errCode 交给 PaymentHelper.onWxPayResult 后关闭。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, PaymentHelper.WX_APP_ID)
        // handleIntent returns false for an Intent the SDK cannot handle, and the page then closes
        // at once.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the re-delivered Intent.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PaymentHelper.onWxPayResult(resp.errCode)
        }
        finish()
    }
}
