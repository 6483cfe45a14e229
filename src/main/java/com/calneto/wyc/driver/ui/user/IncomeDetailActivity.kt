package com.calneto.wyc.driver.ui.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optJsonArray
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Record
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.IncomeRecordAdapter
import com.calneto.wyc.driver.ui.user.dialogs.SelectTwoTimesDialog
import com.calneto.wyc.driver.utils.toRequestBody

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_refresh_list.*

import org.jetbrains.anko.dip

/**
 * 收入明细
 */
class IncomeDetailActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Id read once from MMKV on first use; when absent, getData sends an empty driverId.
     */
    private val driverId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val mRecords = arrayListOf<Record>()
    private val incomeRecordAdapter: IncomeRecordAdapter by lazy { IncomeRecordAdapter(mRecords) }
    /**
     * Inflated lazily against the list's RecyclerView, so it must first be touched after
     * setContentView; onCreate does this at setHeaderView.
     */
    private val headerView: View by lazy {  layoutInflater.inflate(R.layout.header_top_record, mSwipeRefreshLayout.mRecyclerView, false) }
    /**
     * One-based page index: onRefresh resets it to 1, onLoadMore increments it, and the onError
     * handler may step it back.
     */
    private var page = 1
    /**
     * Empty means no bound, and getData then leaves the key out of the request; the same holds for
     * endTime.
     */
    private var beginTime = ""
    private var endTime = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)

        setTitle("收入明细")
        ViewCompat.setElevation(titleLayout, dip(5).toFloat())
        tv_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.date_grey, 0)
        tv_right.setOnClickListener {
            val selectTimeDialog = SelectTwoTimesDialog()
            // A null range leaves the filter and list untouched.
            selectTimeDialog.setDialogListener { _, range ->
                if (range != null) {
                    // The range comes as "begin,end". When a side equals the sentinel text, it is
                    // cleared to empty, so "A,<sentinel>" gives begin "A", end "", and the third
                    // header label is chosen.
                    val times = range.split(",")
                    beginTime = times[0]
                    endTime = times[1]
                    if (beginTime == "不限") {
                        beginTime = ""
                    }
                    if (endTime == "不限") {
                        endTime = ""
                    }
                    if (beginTime.isEmpty() && endTime.isEmpty()) {
                        headerView.findViewById<TextView>(R.id.tv_name).text = "历史累计收入"
                    } else if (beginTime.isEmpty() && endTime.isNotEmpty()) {
                        headerView.findViewById<TextView>(R.id.tv_name).text = "至" + endTime + "累计收入"
                    } else if (endTime.isEmpty() && beginTime.isNotEmpty()) {
                        headerView.findViewById<TextView>(R.id.tv_name).text = "从" + beginTime + "至今累计收入"
                    } else {
                        headerView.findViewById<TextView>(R.id.tv_name).text = "从" + beginTime + "至" + endTime + "累计收入"
                    }
                    // onRefresh resets page to 1 and clears the load-more text before reloading
                    // with the new bounds.
                    showDialog()
                    onRefresh()
                }
            }
            selectTimeDialog.show(supportFragmentManager,"sttd")
        }
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(this)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        incomeRecordAdapter.setHeaderView(headerView)

        mSwipeRefreshLayout.adapter = incomeRecordAdapter
        // Default label for the unfiltered first load, before any range is picked.
        headerView.findViewById<TextView>(R.id.tv_name).text = "历史累计收入"
        getData()
    }

    private fun getData() {
        // The request asks for 20 records per page; the date keys are added only when set.
        val map = mutableMapOf("driverId" to (driverId ?: ""), "current" to page.toString(), "size" to "20")
        if (beginTime != "") {
            map["beginTime"] = beginTime
        }
        if (endTime != "") {
            map["endTime"] = endTime
        }
        Api.get()
                .post("driver/wallet/walletDetail", map.toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun showToast() = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // A failed load-more steps back, so the next one asks for the same page again.
                        if (page > 1) page--
                    }

                    // A null response body changes nothing, including the list and header.
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        resp?.let {
                            val totalMoney = it.optDouble("sumMoney")
                            // The header total is updated only from a first-page response; later
                            // pages leave it as is.
                            if (page == 1) {
                                headerView.findViewById<TextView>(R.id.tv_content).text = "¥${totalMoney.format()}"
                            }
                            val arr = it.optJsonArray("list")
                            // Gson yields null when "list" is absent, and that case is handled
                            // like an empty page below.
                            val temp: ArrayList<Record>? = Gson().fromJson(arr, object : TypeToken<ArrayList<Record>>() {}.type)
                            // The old records are cleared only once the first page has arrived, so
                            // a failed refresh keeps the previous list on screen.
                            if (page == 1) {
                                mRecords.clear()
                            }
                            // An empty first page shows the no-records text; an empty later page
                            // shows the end-of-list text. In both cases page keeps its value, so
                            // another load-more asks for the next index.
                            if (temp == null || temp.isEmpty()) {
                                if (page == 1) {
                                    mSwipeRefreshLayout.setLoadMoreText("暂无记录")
                                } else {
                                    mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                                }
                            } else {
                                mRecords.addAll(temp)
                            }
                            // notifyDataSetChanged runs for both empty and non-empty pages, so a
                            // refresh that returns nothing clears the list on screen.
                            incomeRecordAdapter.notifyDataSetChanged()
                        }
                    }
                })
    }

    override fun onRefresh() {
        mSwipeRefreshLayout.setLoadMoreText("")
        page = 1
        getData()
    }

    /**
     * Incremented before the request, so getData reads the new page; a failure undoes this in
     * onError.
     */
    override fun onLoadMore() {
        page++
        getData()
    }

    /**
     * Stops the pull-to-refresh spinner when the base class signals that a request has finished.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.isRefreshing = false
    }
}
