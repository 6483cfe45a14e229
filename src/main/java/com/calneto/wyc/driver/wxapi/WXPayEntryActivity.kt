/*
 * Passes the launching intent, from onCreate or onNewIntent, to PayUtil.wxApi, which calls back
 * this handler. onResp posts a sticky PAY_OK only for ERR_OK and closes the screen whatever the
 * result.
 */
package com.calneto.wyc.driver.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.calneto.wyc.driver.rxbus.BusEvent
import com.calneto.wyc.driver.rxbus.RxBus
import com.calneto.wyc.driver.utils.pay.PayUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付结果页：微信支付完成后由微信启动，成功时发送粘性事件 BusEvent.PAY_OK。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `!= true` treats a null wxApi the same as an unhandled intent: the screen closes at
        // once.
        if (PayUtil.wxApi?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        PayUtil.wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp?.errCode == BaseResp.ErrCode.ERR_OK) {
            // Sticky, so a subscriber that registers after the post still receives it.
            RxBus.get().postSticky(BusEvent.PAY_OK, BusEvent.PAY_OK)
        }
        // Runs for every response, including cancelled and failed ones.
        finish()
    }
}
