/*
 * Hosts a single ChatFragment and passes it the id and type extras from the launching Intent under
 * the keys userId and type.
 */
package com.calneto.wyc.driver.ui

import android.os.Bundle
import cn.kt.baselib.activity.BaseActivity
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.express_car.fragments.ChatFragment
import org.jetbrains.anko.support.v4.withArguments

class ChatActivity : BaseActivity() {
    private val id by lazy {
        intent.getStringExtra("id")

    }
    private val type by lazy {
        // Defaults to 0 when the Intent carries no type extra.
        intent.getIntExtra("type", 0)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val fragment = ChatFragment()
        fragment.userVisibleHint=true
        fragment.withArguments("userId" to id,
                "type" to type)
        // commitAllowingStateLoss avoids the exception a plain commit throws once the activity
        // state has been saved.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container,fragment,"chat")
                .commitAllowingStateLoss()
    }
}
