/*
 * A list screen built on BaseFragment: before the lazy-start check runs it puts a linear layout
 * manager, the subclass adapter, the refresh mode and itself as listener on the layout's
 * SwipeRefreshRecyclerLayout. Refresh and load-more from that layout go to pullDownRefresh and
 * loadMore, and the empty view follows the adapter's item count on full data changes.
 */
package cn.kt.baselib.fragment

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.R
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

/**
 * A list page: its own refresh layout around the adapter that setAdapter() gives, an empty view,
 * pull-down refresh and load-more by getMode().
 */
abstract class RecyclerFragment : BaseFragment(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Found anew on each read; throws when the fragment has no view.
     */
    val mSwipeRefreshLayout: SwipeRefreshRecyclerLayout
        get() = view!!.findViewById(R.id.mSwipeRefreshLayout)

    abstract fun setAdapter(): HFRecyclerAdapter<*>

    override fun contentViewId(): Int = R.layout.fragment_recycler

    open fun getMode(): SwipeRefreshRecyclerLayout.Mode = SwipeRefreshRecyclerLayout.Mode.Both

    /**
     * Setup runs before super so that the adapter and listener exist when super may start
     * onFirstVisibleToUser.
     */
    override fun onActivityCreated(savedInstanceState: android.os.Bundle?) {
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(requireActivity())
        val adapter = setAdapter()
        mSwipeRefreshLayout.adapter = adapter
        mSwipeRefreshLayout.mode = getMode()
        mSwipeRefreshLayout.setOnRefreshListener(this)
        adapter.registerAdapterDataObserver(object : android.support.v7.widget.RecyclerView.AdapterDataObserver() {
            // Only onChanged, from notifyDataSetChanged, updates the empty view; ranged
            // notifications leave it as it is. A header row counts, so a list with only a header
            // is not empty.
            override fun onChanged() = showEmpty(adapter.itemCount == 0)
        })
        super.onActivityCreated(savedInstanceState)
    }

    fun addEmptyView(msg: String, img: Int = R.mipmap.ic_empty) {
        val root = view!!
        root.findViewById<TextView>(R.id.tv_empty).text = msg
        root.findViewById<ImageView>(R.id.iv_empty).setImageResource(img)
        // Also shows or hides the empty view at once from the current count.
        showEmpty(setAdapter().itemCount == 0)
    }

    private fun showEmpty(empty: Boolean) {
        // Safe to call after the view is gone: the lookup then does nothing.
        view?.findViewById<View>(R.id.ll_empty)?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    open fun pullDownRefresh() {}

    open fun loadMore() {}

    override fun onRefresh() = pullDownRefresh()

    override fun onLoadMore() = loadMore()
}
