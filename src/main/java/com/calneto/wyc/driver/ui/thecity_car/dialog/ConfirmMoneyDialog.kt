/*
 * Dialog fragment that shows a payment amount and lets the driver pick a payment method. The
 * amount comes from the "data" argument. Tapping WeChat or Alipay reports index 0 or 1, with an
 * empty string, to the inherited dialogListener and then dismisses. The close row only dismisses.
 * initView runs from onViewCreated, after onCreateView has returned the layout, so view is set
 * when it is read.
 */
package com.calneto.wyc.driver.ui.thecity_car.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment

import com.calneto.wyc.driver.R
import com.tencent.mmkv.MMKV

class ConfirmMoneyDialog : BaseDialogFragment<String>() {

    /**
     * Resolved once on first access; missing arguments or a missing "data" key show an empty
     * amount.
     */
    private val payMoney: String by lazy {
        arguments?.getString("data") ?: ""
    }
    private val userId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置dialogFragment的style
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 居中显示，点击外部可关闭
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_confirm_money, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }


    private fun initView() {
        val tvMoney = view!!.findViewById<TextView>(R.id.et_money)
        tvMoney.text = payMoney
        //微信支付
        val tvWechat = view!!.findViewById<TextView>(R.id.tv_wechat)
        tvWechat.setOnClickListener {
            // The listener is called before dismiss so the caller receives the choice; with no
            // listener set, the tap only closes the dialog.
            dialogListener?.onClick(0, "")
            dismiss()
        }
        //支付宝支付
        val tvAlipay = view!!.findViewById<TextView>(R.id.tv_alipay)
        tvAlipay.setOnClickListener {
            dialogListener?.onClick(1, "")
            dismiss()
        }
        //关闭弹窗
        val tvDown = view!!.findViewById<TextView>(R.id.tv_down)
        tvDown.setOnClickListener {
            dismiss()
        }

    }


}
