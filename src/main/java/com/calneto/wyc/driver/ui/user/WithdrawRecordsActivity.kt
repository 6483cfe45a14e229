/*
 * Shows a paged list of withdrawal settlement records, with a header for the running total, that
 * can be filtered by a date range. onCreate wires up the list, the header and the date dialog,
 * then loads page 1. Pull-to-refresh and picking a range reset page to 1, and load-more raises it.
 * getData reads page, beginTime and endTime when it builds each request. A reply for page 1
 * replaces the list and the total, and later pages are appended.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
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

class WithdrawRecordsActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    // Backing list that the adapter holds by reference; getData changes it in place and then
    // notifies the adapter.
    private val mRecords = arrayListOf<SettlementRecord>()
    private val settlementRecordAdapter: SettlementRecordAdapter by lazy {
        SettlementRecordAdapter(mRecords)
    }
    // Inflated against the recycler with attachToRoot false, so it is added to the list only
    // through setHeaderView.
    private val headerView by lazy {
        layoutInflater.inflate(R.layout.header_top_record, mSwipeRefreshLayout.mRecyclerView, false)
    }
    // Read from MMKV once, on first use; a missing value is sent as an empty driverId.
    private val driverId: String? by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    // One-based page number, shared by getData, onRefresh, onLoadMore and the error handler.
    private var page = 1
    // An empty string means no bound, and getData then leaves the key out of the request.
    private var beginTime = ""
    private var endTime = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("提现记录")
        tv_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.date_grey, 0)
        tv_right.setOnClickListener {
            val selectTwoTimesDialog = SelectTwoTimesDialog()
            selectTwoTimesDialog.setDialogListener { _, message ->
                message?.let {
                    // The dialog message is split as "begin,end"; for example "不限,X" gives
                    // beginTime "" and endTime X, so only endTime is sent.
                    val times = it.split(",")
                    beginTime = times[0]
                    endTime = times[1]
                    if (beginTime == "不限") {
                        beginTime = ""
                    }
                    if (endTime == "不限") {
                        endTime = ""
                    }
                    // A new range always reloads from page 1, so results from the old range are
                    // cleared.
                    showDialog()
                    onRefresh()
                }
            }
            selectTwoTimesDialog.show(supportFragmentManager, "sttd")
        }
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        settlementRecordAdapter.setHeaderView(headerView)
        mSwipeRefreshLayout.adapter = settlementRecordAdapter
        headerView.findViewById<TextView>(R.id.tv_name).text = "历史累计提现"

        showDialog()
        getData()
    }

    private fun getData() {
        // Page size is fixed at 20, and the filter keys are added below only when set.
        val map = mutableMapOf("current" to "$page", "size" to "20", "driverId" to (driverId ?: ""))
        // The page asked for; an answer that comes after a refresh or a new range changed it is dropped.
        val requested = page
        if (beginTime != "") {
            map["beginTime"] = beginTime
        }
        if (endTime != "") {
            map["endTime"] = endTime
        }
        Api.get().post("driver/wallet/settlementRecord", map.toRequestBody()).defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        if (requested != page) return
                        resp?.let {
                            // The header total is written only from page 1 replies, so appended
                            // pages leave it unchanged.
                            val totalMoney = it.optDouble("totalMoney")
                            if (page == 1) {
                                headerView.findViewById<TextView>(R.id.tv_content)
                                        .text = "¥${totalMoney.format()}"
                            }

                            val arr = it.optJsonArray("list")
                            // A missing or empty "list" gives null or an empty list, and the
                            // isNullOrEmpty check below handles both.
                            val temp: ArrayList<SettlementRecord>? = Gson().fromJson(arr, object : TypeToken<ArrayList<SettlementRecord>>() {}.type)
                            if (page == 1) {
                                mRecords.clear()
                            }
                            // An empty page 1 shows "暂无记录" over a now-empty list, while an empty
                            // later page keeps the rows and shows "没有更多了".
                            if (!temp.isNullOrEmpty()) {
                                mRecords.addAll(temp)
                            } else if (page == 1) {
                                mSwipeRefreshLayout.setLoadMoreText("暂无记录")
                            } else {
                                mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                            }

                            settlementRecordAdapter.notifyDataSetChanged()
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // A failed load-more steps back, so the next one asks for the same page again.
                        if (page > 1) page--
                    }
                })
    }

    override fun onRefresh() {
        // Clears any footer text left over from an earlier empty page.
        mSwipeRefreshLayout.setLoadMoreText("")
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    // Stops the refresh spinner after each request finishes, whether it succeeded or failed.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
