/*
 * A six-digit numeric field with masked input that reports to one listener: afterTextChanged sends
 * every new text to onInputChange and, when the text is exactly six characters, to onInputOver
 * too. The init block sets input type, length limit and single line after the superclass has read
 * layout attributes, so these values replace the layout's own. clear empties the field through the
 * same watcher.
 */
package cn.kt.baselib.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

/**
 * The six-digit password field of the trade-password screens: digits only, shown hidden. Every
 * change goes to onInputChange; the sixth digit also calls onInputOver with the whole password.
 */
class PasswordInputEdt @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        EditText(context, attrs) {

    interface onInputOverListener {
        fun onInputOver(str: String?)
        fun onInputChange(str: String?)
    }

    private var listener: onInputOverListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Typed or pasted text beyond six characters is cut off, so the length check below sees at
        // most 6.
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        isSingleLine = true
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                listener?.onInputChange(text)
                // Fires each time the length becomes 6, so deleting the last digit and typing it
                // again calls onInputOver again.
                if (text.length == LENGTH) listener?.onInputOver(text)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setOnInputOverListener(l: onInputOverListener?) {
        listener = l
    }

    fun clear() {
        // setText triggers the watcher, so the listener gets onInputChange with "".
        setText("")
    }

    companion object {
        const val LENGTH = 6
    }
}
