/*
 * Last screen of the registration flow. The left title button is hidden and back presses are
 * ignored, so tv_sure is the only exit.
 */
package com.calneto.wyc.driver.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.invisible
import com.calneto.wyc.driver.R
import org.jetbrains.anko.startActivity

class FinishRegisterActivity : TitleActivity() {

    /**
     * Is -1 when the intent has no "code" extra.
     */
    private val code by lazy { intent.getIntExtra("code", -1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_register)
        setTitle("完成注册信息流程")
        tv_left.invisible()
        findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Without a code, it opens login and returns RESULT_OK. With a code, it only closes.
            if (code == -1) {
                startActivity<LoginActivity>()
                setResult(RESULT_OK)
            }
            finish()
        }
    }

    /**
     * Left empty so the back key cannot leave the screen.
     */
    override fun onBackPressed() {
    }
}
