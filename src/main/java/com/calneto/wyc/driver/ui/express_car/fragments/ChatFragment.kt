/*
 * Customises the base chat screen. A "type" argument of 1 hides the input menu and shows the
 * rl_chat_not panel; any other value keeps the input menu. Extend-menu item 3 opens
 * ChatMapActivity for a location, and item 2 opens MultiImageSelectorActivity under request code
 * 20. Each picked image is sent when the result returns. Tapping a location bubble opens
 * ViewChatMapActivity with its coordinates and address instead of the base behaviour.
 */
package com.calneto.wyc.driver.ui.express_car.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.amap.api.maps.model.LatLng
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.ViewChatMapActivity
import com.calneto.wyc.driver.ui.express_car.ChatMapActivity
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.ui.EaseChatFragment
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class ChatFragment : EaseChatFragment() {

    override fun initView() {
        super.initView()

        // With no arguments, type is null, which is not 1, so the input menu stays visible.
        val type = arguments?.getInt("type",0)
        val rlChatNot = view?.findViewById<View>(R.id.rl_chat_not)
        if (type == 1){
            gone(inputMenu)
            rlChatNot?.visible()
        }else{
            visible(inputMenu)
            rlChatNot?.gone()
        }

    }

    /**
     * Returning true marks the item as handled; every other item index falls through to the base
     * handler.
     */
    override fun chatExtendMenuItemClick(item: Int): Boolean {
        if (3 == item) {
            startActivityForResult<ChatMapActivity>(REQUEST_CODE_MAP)
            return true
        } else if (2 == item) {
            startActivityForResult<MultiImageSelectorActivity>(20)
            return true
        }
        return super.chatExtendMenuItemClick(item)
    }

    override fun onMsgBubbleClick(message: EMMessage?): Boolean {

        // Null or non-location messages go to the base handler.
        if (message != null && message.type == EMMessage.Type.LOCATION) {
            //定位消息
            val locationBody = message.body as EMLocationMessageBody
            val latLng = LatLng(locationBody.latitude, locationBody.longitude)

            requireActivity().startActivity<ViewChatMapActivity>(
                "latLng" to latLng,
                "address" to locationBody.address
            )

            return true
        }
        return super.onMsgBubbleClick(message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base class is called first, so it still receives every result, including the map
        // request.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 20) {
            val result = data?.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT)
            // Each non-null path is parsed into a Uri and passed to sendPicByUri on its own, so
            // picking three images makes three calls.
            result?.forEach {
                if (it != null) {
                    sendPicByUri(Uri.parse(it))
                }
            }
        }
    }

}
