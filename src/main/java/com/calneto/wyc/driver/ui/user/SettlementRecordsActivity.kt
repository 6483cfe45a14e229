/*
 * Shows the driver's settlement records as a paged, pull-to-refresh list, with a header that shows
 * the total settled amount. onCreate sets up the date-range picker, the list and its adapter, then
 * loads page 1. getData sends the page number and any date bounds to the settlement endpoint, then
 * parses the response into mRecords, the list the adapter shares. onRefresh goes back to page 1
 * and onLoadMore moves to the next page. A page-1 response replaces the list and updates the
 * header total, while later pages are added to the end.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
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
import com.calneto.wyc.driver.models.SettlementRecord
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.SettlementRecordAdapter
import com.calneto.wyc.driver.ui.user.dialogs.SelectTwoTimesDialog
import com.calneto.wyc.driver.utils.toRequestBody
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_refresh_list.*
import kotlinx.android.synthetic.main.header_top_record.view.*

class SettlementRecordsActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    // The adapter is built on this same list, so changes show up once notifyDataSetChanged is
    // called.
    val mRecords = arrayListOf<SettlementRecord>()
    private val settlementRecordAdapter by lazy {
        SettlementRecordAdapter(mRecords)
    }
    // The header is inflated against the recycler but not attached to it; setHeaderView on the
    // adapter adds it to the list.
    internal val headerView: View by lazy {
        layoutInflater.inflate(
            R.layout.header_top_record,
            mSwipeRefreshLayout.mRecyclerView,
            false
        )
    }

    private val driverId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    // Page numbers start at 1. An empty beginTime or endTime means no bound on that side, and
    // getData then leaves that key out.
    var page: Int = 1
    var beginTime = ""
    var endTime = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("结算记录")
        tv_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.date_grey, 0)
        tv_right.setOnClickListener {
            val selectTwoTimesDialog = SelectTwoTimesDialog()
            selectTwoTimesDialog.setDialogListener { _, range ->
                range?.let {
                    // The dialog gives back both picked times joined by a comma. A side set to
                    // "不限" becomes an empty string, so no bound is sent for it.
                    val times = it.split(",")
                    beginTime = times[0]
                    endTime = times[1]
                    if (beginTime == "不限") {
                        beginTime = ""
                    }
                    if (endTime == "不限") {
                        endTime = ""
                    }
                    showDialog()
                    // onRefresh resets page to 1, so a new date range always starts from the first
                    // page.
                    onRefresh()
                }
            }
            selectTwoTimesDialog.show(supportFragmentManager, "sttd")
        }
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)

        settlementRecordAdapter.setHeaderView(headerView)

        mSwipeRefreshLayout.adapter = settlementRecordAdapter
        headerView.findViewById<TextView>(R.id.tv_name).text = "历史累计结算"
        getData()
    }

    private fun getData() {
        // "current" carries the page number, and each request asks for 20 records.
        val map = mutableMapOf(
            "current" to "$page",
            "size" to "20",
            "driverId" to driverId
        )
        if (beginTime != "") {
            map["beginTime"] = beginTime
        }
        if (endTime != "") {
            map["endTime"] = endTime
        }


        Api.get()
            .post("driver/wallet/settlementRecord", map.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this@SettlementRecordsActivity) {
                override fun onSuccess(res: JsonObject?, message: String?) {
                    res?.let {
                        val totalMoney = it.optDouble("totalMoney")
                        // The header total is set only from the first page's response.
                        if (page == 1) {
                            headerView.tv_content.text = "¥${totalMoney.format()}"
                        }
                        val arr = it.optJsonArray("list")
                        val temp: ArrayList<SettlementRecord>? = Gson().fromJson(
                            arr,
                            object : TypeToken<ArrayList<SettlementRecord>>() {}.type
                        )
                        // The old list is cleared only here, after a page-1 reply has arrived, so
                        // a refresh swaps the rows in one step.
                        if (page == 1) {
                            mRecords.clear()
                        }
                        // An empty first page sets the footer to the no-records text; an empty
                        // later page sets it to the no-more text instead.
                        if (temp.isNullOrEmpty()) {
                            if (page == 1) {
                                mSwipeRefreshLayout.setLoadMoreText("暂无记录")
                            } else {
                                mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                            }
                        } else {
                            mRecords.addAll(temp)
                        }
                        settlementRecordAdapter.notifyDataSetChanged()
                    }
                }

                // Returning true lets the subscriber show a toast for the response message.
                override fun showToast(): Boolean = true


            })
    }

    override fun onRefresh() {
        // Clears any footer text left over from an earlier empty result.
        mSwipeRefreshLayout.setLoadMoreText("")
        page = 1
        getData()
    }

    override fun onLoadMore() {
        // The page is advanced before the request, so getData asks for the next page.
        ++page
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Runs after each request, whether it came from refresh or load-more, and stops the
        // refresh spinner.
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
