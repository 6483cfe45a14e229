/*
 * When tapped, opens a confirmation dialog and calls the fragment's stopOrder only if the dialog
 * listener reports choice 1; any other choice does nothing here.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import android.view.View

import com.calneto.wyc.driver.ui.user.dialogs.ConfirmDialog

import org.jetbrains.anko.support.v4.withArguments

internal class TripFragmentRefuseClickListener(private val fragment: TripFragment) : View.OnClickListener {
    override fun onClick(it: View) {
        // 二次确认
        val confirmDialog = ConfirmDialog().withArguments("msg" to "拒单后平台将不再给您派送拼车订单，同时您也无法享受平台空位补贴！", "left" to "我再想想", "right" to "仍要拒单")
        confirmDialog.setDialogListener { p, _ ->
            if (p == 1) {
                fragment.stopOrder()
            }
        }
        confirmDialog.show(fragment.childFragmentManager, "refuse")
    }
}
