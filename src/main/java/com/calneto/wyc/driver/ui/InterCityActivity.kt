/*
 * Sets up a screen with a horizontal RecyclerView of Order items and a TripFragment placed in
 * fl_container. The layout must be set first because both helpers use views and containers from
 * it.
 */
package com.calneto.wyc.driver.ui

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import cn.kt.baselib.activity.TitleActivity
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.Order
import com.calneto.wyc.driver.models.TripOrder
import com.calneto.wyc.driver.ui.express_car.fragments.TripFragment
import com.calneto.wyc.driver.ui.user.adapter.xhadapter.InterCityUserAdapter
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMMessage
import kotlinx.android.synthetic.main.activity_intercity_detail.*

class InterCityActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intercity_detail)
        // The list starts empty, and nothing in this activity adds to it.
        initRecyclerView(arrayListOf())
        initfragment()
    }

    fun initfragment() {
        // TripFragment.instance receives a freshly built TripOrder rather than one taken from the
        // Intent; the tag trip identifies the fragment in the manager.
        val tripFragment = TripFragment.instance(TripOrder())
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, tripFragment, "trip").commitAllowingStateLoss()
    }

    private fun initRecyclerView(list: ArrayList<Order>) {
        val layoutManager = LinearLayoutManager(this)
        userlist_rv.layoutManager = layoutManager
        // Orientation is set on the manager after it is attached, so the list scrolls sideways.
        layoutManager.orientation = RecyclerView.HORIZONTAL
        userlist_rv.adapter = InterCityUserAdapter(list)
        userlist_rv.itemAnimator = DefaultItemAnimator()
    }


    // Implements the chat SDK's message callbacks for recall, change, command, receipt, delivery
    // and read events.
    inner class emmListener : EMMessageListener {
        override fun onMessageRecalled(p0: MutableList<EMMessage>?) {

        }

        override fun onMessageChanged(p0: EMMessage?, p1: Any?) {

        }

        override fun onCmdMessageReceived(p0: MutableList<EMMessage>?) {
        }

        override fun onMessageReceived(p0: MutableList<EMMessage>?) {

        }

        override fun onMessageDelivered(p0: MutableList<EMMessage>?) {

        }

        override fun onMessageRead(p0: MutableList<EMMessage>?) {
        }

    }
}
