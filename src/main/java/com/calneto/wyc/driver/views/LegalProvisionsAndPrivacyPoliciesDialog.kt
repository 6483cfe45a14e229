/*
 * A bottom-anchored dialog asks the user to accept the legal terms and privacy policy, and neither
 * outside taps nor the back key can cancel it. Once its view exists, it wires four buttons and
 * resolves the web path for the terms page. That path comes from the application's cached
 * settings, or from a "more/queryAppSet" request whose result also fills that cache. Accepting
 * saves a flag in MMKV, reports click code 1 to the listener and dismisses, while close and cancel
 * only dismiss.
 */
package com.calneto.wyc.driver.views

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.application.MApplication
import com.calneto.wyc.driver.models.AppSetting
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.wrapContent

class LegalProvisionsAndPrivacyPoliciesDialog : BaseDialogFragment<String>() {
    /**
     * Path appended to Api.BASE_URL for the terms page. It stays empty until refreshData meets a
     * "lawH5" entry, so a tap before then opens the bare base URL.
     */
    private var lawH5: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(
            matchParent,
            wrapContent
        )
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_legal_provisions_privacy_policies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_legal).setOnClickListener {
            requireActivity().startActivity<WebViewActivity>(
                "url" to Api.BASE_URL + lawH5,
                "title" to "法律条款及隐私政策"
            )
        }
        view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // Saved before the listener runs, so a listener that reads "privacyPolicies" already
            // sees true.
            MMKV.defaultMMKV().encode("privacyPolicies", true)
            dialogListener?.onClick(1,"")
            dismissAllowingStateLoss()
        }
        // Use the cached app settings when available, otherwise fetch them
        val application = activity?.application
        if (application is MApplication) {
            // An empty cache, or an application that is not MApplication, falls through to the
            // network fetch.
            if (application.appSetting.isNotEmpty()) {
                refreshData(application.appSetting)
                return
            }
        }
        getData()
    }

    private fun getData() {
        Api.get().get("more/queryAppSet")
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<AppSetting>?>(this) {
                override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
                    val application = activity?.application
                    if (application is MApplication) {
                        // A null response caches an empty list, so the next dialog shown fetches
                        // again.
                        application.appSetting = resp ?: ArrayList()
                    }
                    refreshData(resp)
                }

                override fun showToast(): Boolean = true
            })
    }

    fun refreshData(data: ArrayList<AppSetting>?) {
        if (data == null) return
        // If several entries carry "lawH5", the last one read wins, and a null valueStr leaves an
        // empty path.
        ArrayList(data).forEach {
            when (it.keyStr) {
                "lawH5" -> lawH5 = it.valueStr ?: ""
            }
        }
    }
}
