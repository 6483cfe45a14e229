/*
 * Shows the driver's deduction records as a paged list fetched from driver/wallet/penaltyList, 20
 * per request. onRefresh resets page to 1 and onLoadMore advances it, and both call getData.
 * getData clears mRecords only when a first-page response succeeds, then appends the results and
 * notifies the adapter. Picking a date range in the dialog sets beginTime and endTime, then
 * refreshes. page is shared by the refresh, load-more and error paths.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Record
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.DeductMoneyAdapter
import com.calneto.wyc.driver.ui.user.dialogs.SelectTwoTimesDialog
import com.calneto.wyc.driver.utils.toRequestBody
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_refresh_list.*

class DeductMoneyDetailActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    // This may be null; it is then sent as "".
    private val driverId by lazy {
        MMKV.defaultMMKV()?.decodeString("userId")
    }

    // The adapter holds this same list, so getData changes it in place and never replaces it.
    private val mRecords = ArrayList<Record>()

    private val deductMoneyAdapter by lazy {
        DeductMoneyAdapter(mRecords)
    }

    // 1-based page number, sent as "current".
    private var page = 1


    // Empty means no lower bound, and getData then leaves beginTime out of the request.
    var beginTime = ""

    var endTime = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("扣款明细")
        tv_right.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.date_grey,0)
        tv_right.setOnClickListener {
            val selectTwoTimesDialog = SelectTwoTimesDialog()
            // A null range does nothing, so the current filter and list stay as they are.
            selectTwoTimesDialog.setDialogListener{ _, range ->
                range?.let {
                    // the dialog returns "begin,end"; "不限" means no limit
                    val split = range.split(",")
                    beginTime = split[0]
                    endTime = split[1]
                    // For "X,不限", beginTime stays "X" and endTime becomes "", so only beginTime is
                    // sent.
                    if(beginTime =="不限") beginTime =""
                    if(endTime =="不限") endTime =""
                    showDialog()
                    onRefresh()
                }

            }
            selectTwoTimesDialog.show(supportFragmentManager,"sttd")
        }
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(deductMoneyAdapter)
        // First load uses page 1 with no date filter.
        showDialog()
        getData()
    }

    private fun getData() {
        val params = mutableMapOf<String, String>("driverId" to (driverId ?: ""),
                "current" to page.toString(),
                "size" to "20")
        if(beginTime != "")
            params["beginTime"] = beginTime
        if(endTime != "")
            params["endTime"] = endTime

        Api.get().post("driver/wallet/penaltyList", params.toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<ArrayList<Record>>(this@DeductMoneyDetailActivity) {
                override fun onSuccess(resp: ArrayList<Record>?, msg: String?) {
                    // Clearing here instead of in onRefresh keeps the old rows on screen until new
                    // data arrives.
                    if (page == 1)
                        mRecords.clear()
                    if (resp != null && resp.isNotEmpty()) {
                        mRecords.addAll(resp)
                    } else {
                        // An empty first page means there are no records. An empty later page
                        // means the list has ended.
                        if (page == 1) {
                            mSwipeRefreshLayout.setLoadMoreText("暂无明细")
                        } else {
                            mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                        }
                    }

                    deductMoneyAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    // A failed load-more steps back, so the next one asks for the same page again.
                    if (page > 1) page--
                }
            })
    }


    override fun onRefresh() {
        // Clears any earlier end-of-list text so a new query starts without it.
        mSwipeRefreshLayout.setLoadMoreText("")
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    // Stops the swipe refresh indicator when the base class reports that a request finished.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
