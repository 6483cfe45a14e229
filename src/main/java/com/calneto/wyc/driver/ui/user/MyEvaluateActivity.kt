/*
 * Shows the driver's received evaluations as a paged list, with an average-score header, loaded 20
 * at a time from the evaluation list endpoint. onCreate puts the header and adapter into the
 * swipe-refresh list and loads page 1. onRefresh resets the shared page counter to 1 and
 * onLoadMore increments it, then both call getData. The success handler refills the list on page 1
 * and appends on later pages. The counter is rolled back when a later page comes back empty or
 * fails.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Evaluate
import com.calneto.wyc.driver.models.EvaluateResp
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.adapter.EvaluateAdapter
import com.calneto.wyc.driver.utils.toRequestBody

import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_my_evaluate.*

class MyEvaluateActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    // Backing list that the adapter reads directly, so every change here must be followed by
    // notifyDataSetChanged.
    val mEvaluates = arrayListOf<Evaluate>()
    internal val evaluateAdapter by lazy { EvaluateAdapter(mEvaluates) }
    // Read once on first use and sent as driverId in every page request.
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    var page = 1
    // Inflated with the recycler as parent but not attached, so its layout params fit the list
    // while the adapter adds it as the header.
    internal val headerView by lazy {
        layoutInflater.inflate(R.layout.header_evaluate_top, mSwipeRefreshLayout.mRecyclerView, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_evaluate)
        setTitle("我的评价")

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        evaluateAdapter.setHeaderView(headerView)
        mSwipeRefreshLayout.setAdapter(evaluateAdapter)
        mSwipeRefreshLayout.setOnRefreshListener(this)

        showDialog()
        getData()
    }

    private fun getData() {
        // Sends the current page number as "current" with a fixed page size of 20.
        Api.get().post("driver/safeZone/evaluationList", mapOf("driverId" to userId, "current" to page.toString(), "size" to "20")
                .toRequestBody())
                .defaultScheduler()
                .subscribe(object : RespSubscriber<EvaluateResp>(this@MyEvaluateActivity) {
                    override fun onSuccess(data: EvaluateResp?, msg: String?) {
                        // Only a first-page load updates the score and drops old items, so a
                        // pull-to-refresh replaces the list instead of duplicating it.
                        if (page == 1) {
                            // The average score goes through format() and then gets the "分"
                            // suffix.
                            headerView.findViewById<TextView>(R.id.tv_score).text = data?.avgScore.format() + "分"
                            mEvaluates.clear()
                        }
                        if (data?.list != null && !data.list.isEmpty()) {
                            mEvaluates.addAll(data.list)
                        } else {
                            // An empty first page means there are no evaluations at all. An empty
                            // later page means the end of the list.
                            if (page == 1) {
                                mSwipeRefreshLayout.setLoadMoreText("还没有评价")
                            } else {
                                mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                                // With page 3 empty, the counter returns to 2, so the next
                                // load-more asks for page 3 again.
                                page--
                            }
                        }
                        evaluateAdapter.notifyDataSetChanged()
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
        page = 1
        getData()
    }

    override fun onLoadMore() {
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the pull-to-refresh spinner once a request ends, whatever its outcome.
        mSwipeRefreshLayout.isRefreshing = false
    }
}
