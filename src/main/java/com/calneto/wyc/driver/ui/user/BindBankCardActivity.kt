/*
 * Collects the cardholder name, ID number, bank card number and bank name, and checks them in that
 * order. The first failure shows a toast and stops. Valid input goes to SetTradePwdActivity
 * together with the incoming type. The type also sets the step indicator in changeUI. When
 * SetTradePwdActivity returns OK, this screen returns OK to its caller and closes. That result is
 * what makes AccountSafeActivity reload its wallet data.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import com.calneto.wyc.driver.R
import org.jetbrains.anko.startActivityForResult

class BindBankCardActivity : TitleActivity() {
    /**
     * A missing extra gives 0. AccountSafeActivity starts this screen without one, so that path
     * always uses 0.
     */
    private val type: Int by lazy {
        intent.getIntExtra("type", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank_card)
        setTitle(getString(R.string.str_user_bind_bank_card))
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            // Each field is trimmed before it is checked, so input made only of whitespace counts
            // as empty.
            val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val idCard = findViewById<EditText>(R.id.et_id_card).text.toString().trim()
            if (idCard.isEmpty()) {
                Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only length is checked, not the characters. For example, 17 characters is rejected,
            // but 18 letters passes.
            if (idCard.length != 15 && idCard.length != 18) {
                Toast.makeText(this, "身份证格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
            if (bankCard.isEmpty()) {
                Toast.makeText(this, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The number must have at least 16 characters. There is no upper bound or digit check,
            // so a 15-digit entry fails and any longer string passes.
            if (bankCard.length < 16) {
                Toast.makeText(this, "请输入正确银行卡号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bankName = findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
            if (bankName.isEmpty()) {
                Toast.makeText(this, "银行名称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The bank name must end with the given suffix. A name without it is rejected even
            // when it is not empty.
            if (!bankName.endsWith("银行")) {
                Toast.makeText(this, "请输入正确的银行名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Request code 0 must match the check in onActivityResult, or success would not close
            // this screen.
            startActivityForResult<SetTradePwdActivity>(0,
                    "name" to name, "idCard" to idCard, "bankCard" to bankCard,
                    "bankName" to bankName, "type" to type)
        }
        changeUI()
    }

    private fun changeUI() {
        // When type is 0, the trade password step dot and label are shown and the connecting line
        // uses color_b0b. Any other value removes the dot from the layout, hides the label while
        // keeping its space, and colors the line colorAccent.
        if (type == 0) {
            visible(findViewById<TextView>(R.id.tv_dot_trade_pwd))
            visible(findViewById<TextView>(R.id.tv_set_trade_pwd))
            findViewById<View>(R.id.line2).setBackgroundColor(
                    ContextCompat.getColor(this, R.color.color_b0b))
        } else {
            gone(findViewById<TextView>(R.id.tv_dot_trade_pwd))
            invisible(findViewById<TextView>(R.id.tv_set_trade_pwd))
            findViewById<View>(R.id.line2).setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorAccent))
        }
        // The bind-card step is marked selected in both cases.
        findViewById<TextView>(R.id.tv_dot_bind_card).isSelected = true
        findViewById<TextView>(R.id.tv_bind_card).isSelected = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancel, leaves this screen open with its input kept.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
