/*
 * Shows the last screen of a three-step flow and offers two ways out. Both buttons set RESULT_OK
 * and finish, so the calling screen gets a success result either way. The withdraw button also
 * opens WithdrawActivity before closing.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import com.calneto.wyc.driver.R
import org.jetbrains.anko.startActivity

class FinishSettingActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_setting)
        title = getString(R.string.user_finish_setting)
        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<TextView>(R.id.tv_withdraw).setOnClickListener {
            startActivity<WithdrawActivity>()
            setResult(Activity.RESULT_OK)
            finish()
        }
        // Every dot and label is marked selected, so all three steps appear in their selected
        // style on this final screen.
        findViewById<TextView>(R.id.tv_dot_step1).isSelected = true
        findViewById<TextView>(R.id.tv_dot_step2).isSelected = true
        findViewById<TextView>(R.id.tv_dot_step3).isSelected = true
        findViewById<TextView>(R.id.tv_step1).isSelected = true
        findViewById<TextView>(R.id.tv_step2).isSelected = true
        findViewById<TextView>(R.id.tv_step3).isSelected = true
    }
}
