/*
 * Relays Netty connection state changes to application.mNettyServiceListening on the UI thread, as
 * a true or false isNettyLink flag.
 */
package com.calneto.wyc.driver.application.assist

import android.content.Context
import cn.velviren.netty.OnConnectListener
import cn.velviren.netty.State
import com.calneto.wyc.driver.application.MApplication
import org.jetbrains.anko.runOnUiThread

class NettyConnectListener(private val application: MApplication) : OnConnectListener {
    override fun onConnectStateChanged(state: State) {
        // Posting makes the listener run on the UI thread, whatever thread reports the state.
        application.runOnUiThread(NettyStateUiAction(state))
    }

    inner class NettyStateUiAction(private val state: State) : (Context) -> Unit {
        override fun invoke(context: Context) {
            // With no listener registered, the state is dropped, not queued.
            if (application.mNettyServiceListening != null) {
                // state value 1 means the link is up
                if (state.value == 1) {
                    application.mNettyServiceListening?.isNettyLink(true)
                } else {
                    // Every state value other than 1 counts as down.
                    application.mNettyServiceListening?.isNettyLink(false)
                }
            }
        }
    }
}
