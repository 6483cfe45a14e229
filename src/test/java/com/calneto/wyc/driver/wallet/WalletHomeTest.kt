/*
 * Checks the wallet page and its older twin against a driver with old income and one penalty. It
 * covers the balance line, the history line and the bound-card state, and each link is checked by
 * the class of the Activity it starts. Binding is simulated by feeding an OK result back to the
 * page. The page must then reload and write the card into MMKV. The withdraw link's extras carry
 * the balance, the amount earned this week and the settlement weekday.
 */
package com.calneto.wyc.driver.wallet

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.BindBankCardActivity
import com.calneto.wyc.driver.ui.user.DeductMoneyDetailActivity
import com.calneto.wyc.driver.ui.user.IncomeDetailActivity
import com.calneto.wyc.driver.ui.user.MyBankCardActivity
import com.calneto.wyc.driver.ui.user.MyWithdrawWalletActivity
import com.calneto.wyc.driver.ui.user.MyWalletActivity
import com.calneto.wyc.driver.ui.user.SettlementRecordsActivity
import com.calneto.wyc.driver.ui.user.WithdrawActivity
import com.calneto.wyc.driver.ui.user.WithdrawRecordsActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 1: the wallet page (and its older twin): balance, history line, card state, links. */
class WalletHomeTest : WalletTestBase() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<android.view.View>(id).performClick()
    /**
     * Each call pops the next started Activity, so every tap must be followed by exactly one read.
     * If nothing was started, `!!` fails.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun walletShowsBalanceHistoryAndCardStateWithItsLinks() {
        signIn()
        oldIncome(300.0)
        // The page shows 300 − 20 = 280 as "￥280.00".
        wallets.penalty(driverId, 20.0, "取消订单扣款", null)
        val wallet = Robolectric.buildActivity(MyWithdrawWalletActivity::class.java).setup().get()
        // The figures arrive from the server, so this waits for the balance text.
        waitFor { wallet.text(R.id.tv_balance) == "￥280.00" }
        assertEquals("历史总收入￥300.00，因取消订单等原因扣款￥20.00", wallet.text(R.id.tv_balance_detail))
        assertEquals("未绑定", wallet.text(R.id.tv_bind_state))

        // Unbound: withdrawing asks to bind first; "立即绑定" opens the binding.
        wallet.tap(R.id.tv_withdraw)
        // The bind-first dialog "cd" is committed only when the main looper runs. Its right button
        // starts the binding.
        shadowOf(Looper.getMainLooper()).idle()
        wallet.dialog("cd")!!.view!!.findViewById<TextView>(R.id.tv_right).performClick()
        assertEquals(BindBankCardActivity::class.java.name, wallet.started())
        wallet.tap(R.id.tv_income_detail)
        assertEquals(IncomeDetailActivity::class.java.name, wallet.started())
        wallet.tap(R.id.tv_deduct_money_detail)
        assertEquals(DeductMoneyDetailActivity::class.java.name, wallet.started())
        wallet.tap(R.id.tv_withdraw_records)
        assertEquals(WithdrawRecordsActivity::class.java.name, wallet.started())

        // The card row opens the binding; once bound, the page reloads and caches the card.
        wallet.tap(R.id.tv_bank_card)
        val bind = shadowOf(wallet).nextStartedActivityForResult
        assertEquals(BindBankCardActivity::class.java.name, bind.intent.component!!.className)
        bindCard()
        // bindCard has already cached the card. Removing it here means the check below passes only
        // if the page caches the card again after the OK result.
        MMKV.defaultMMKV().removeValueForKey("bankCard")
        shadowOf(wallet).receiveResult(bind.intent, Activity.RESULT_OK, null)
        waitFor { wallet.text(R.id.tv_bind_state) == "已绑定" }
        // The card number and holder name are cached in Base64, the same as bindCard sends them.
        assertEquals(b64("6222020200112233"), MMKV.defaultMMKV().decodeString("bankCard"))
        assertEquals(b64("张三"), MMKV.defaultMMKV().decodeString("bankCardUserName"))
        wallet.tap(R.id.tv_bank_card)
        assertEquals(MyBankCardActivity::class.java.name, wallet.started())
        wallet.tap(R.id.tv_withdraw)
        val withdraw = shadowOf(wallet).nextStartedActivity
        assertEquals(WithdrawActivity::class.java.name, withdraw.component!!.className)
        // The balance of 280 is passed on. Income from oldIncome is not counted in this week's
        // money, so that stays 0.
        assertEquals(280.0, withdraw.getDoubleExtra("balanceMoney", -1.0), 0.001)
        assertEquals(0.0, withdraw.getDoubleExtra("weekOrderMoney", -1.0), 0.001)
        // The settlement weekday comes as the single character "二".
        assertEquals("二", withdraw.getStringExtra("weekSettlementDay"))

        // The older twin shows the same figures and links to the settlement records.
        val old = Robolectric.buildActivity(MyWalletActivity::class.java).setup().get()
        // The twin also loads its figures asynchronously.
        waitFor { old.text(R.id.tv_balance) == "￥280.00" }
        assertEquals("历史总收入￥300.00，因取消订单等原因扣款￥20.00", old.text(R.id.tv_balance_detail))
        old.tap(R.id.tv_settlement_records)
        assertEquals(SettlementRecordsActivity::class.java.name, old.started())
    }
}
