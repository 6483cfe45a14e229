/*
 * A dialog showing a progress bar and a message from the progress_dialog layout; a message set
 * before the views exist is held and applied once onCreate binds them.
 */
package cn.kt.baselib.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import cn.kt.baselib.R

class ProgressDialog:Dialog {
    var mProgressBar: ProgressBar? = null

    var mMessageView: TextView? = null
    /**
     * Holds the message until onCreate binds the views; after that, it is no longer updated.
     */
    private var mMessage: CharSequence = "加载中..."
    constructor(context: Context) : super(context)
    constructor(context: Context, theme: Int) : super(context, theme)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.progress_dialog)
        mProgressBar = findViewById(R.id.mProgressBar)
        mMessageView = findViewById(R.id.mMessageView)
        setMessage(mMessage)
    }


    /**
     * Does nothing before onCreate, because the progress bar is still null and the value is not
     * kept.
     */
    fun setIndeterminate(indeterminate: Boolean) {
        if (mProgressBar != null) {
            mProgressBar?.run{
                isIndeterminate = indeterminate
            }

        }
    }

    /**
     * Before onCreate, this stores the message for later; afterwards, it writes straight to the
     * text view.
     */
    fun setMessage(message: CharSequence) {
        if (mMessageView == null) {
            mMessage = message
        } else {
            mMessageView?.run{
                text = message
            }
        }
    }
}
