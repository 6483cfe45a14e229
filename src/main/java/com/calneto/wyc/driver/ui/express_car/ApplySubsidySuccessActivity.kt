/*
 * Confirmation screen shown after a subsidy application succeeds. It sets its title and closes
 * itself when tv_confirm is tapped.
 */
package com.calneto.wyc.driver.ui.express_car

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.calneto.wyc.driver.R
import kotlinx.android.synthetic.main.activity_apply_subsidy_success.*

class ApplySubsidySuccessActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy_success)
        setTitle("完成申请")
        tv_confirm.setOnClickListener {
            finish()
        }
    }
}
