package cn.kt.baselib.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.R

/**
 * Puts a title bar (back on tv_left, the title in tv_title, an optional action on tv_right) above
 * the screen's own layout.
 */
abstract class TitleActivity : BaseActivity() {

    val tv_left: TextView get() = findViewById(R.id.tv_left)
    val tv_title: TextView get() = findViewById(R.id.tv_title)
    val tv_right: TextView get() = findViewById(R.id.tv_right)

    val titleLayout: View get() = findViewById(R.id.titleLayout)

    override fun setContentView(layoutResID: Int) {
        val root = LayoutInflater.from(this).inflate(R.layout.activity_title, null)
        LayoutInflater.from(this).inflate(layoutResID, root.findViewById<FrameLayout>(R.id.fl_content), true)
        super.setContentView(root)
        tv_left.setOnClickListener { finish() }
        tv_title.text = title
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        findViewById<TextView>(R.id.tv_title)?.text = title
    }
}
