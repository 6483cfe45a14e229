/*
 * Splits the padded height into equal rows, one per entry of indexItems. onDraw and onTouchEvent
 * both use itemHeight, so the letter drawn in a row is the letter a touch on that row selects.
 * currentIndex is shared between them: a touch sets it and onDraw colours that row. Lifting the
 * finger or a cancelled gesture puts it back to -1, which means no highlight.
 */
package com.calneto.wyc.driver.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * A vertical A–Z (and "#") index bar. Touching or dragging over it highlights the letter under the
 * finger and reports it to the OnSelectIndexItemListener, once per letter change.
 */
class WaveSideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    interface OnSelectIndexItemListener {
        fun onSelectIndexItem(index: String)
    }

    /**
     * 27 entries. Their order decides both the drawing order and which row a touch maps to.
     */
    private val indexItems = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }
    private var listener: OnSelectIndexItemListener? = null
    /**
     * -1 matches no row, so the first touch of every gesture always reports a letter.
     */
    private var currentIndex = -1

    fun setOnSelectIndexItemListener(l: OnSelectIndexItemListener?) {
        listener = l
    }

    /**
     * For example, a height of 540 with no padding gives 20 px per row. The result is zero before
     * layout, and negative when the padding is larger than the height.
     */
    private fun itemHeight(): Float = (height - paddingTop - paddingBottom).toFloat() / indexItems.size

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemHeight = itemHeight()
        val x = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val fm = paint.fontMetrics
        for (i in indexItems.indices) {
            paint.color = if (i == currentIndex) Color.parseColor("#FF8A00") else Color.parseColor("#666666")
            // Centre of row i: with 20 px rows and no top padding, row 2 is centred at y 50.
            val centerY = paddingTop + itemHeight * i + itemHeight / 2
            canvas.drawText(indexItems[i], x, centerY - (fm.ascent + fm.descent) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val itemHeight = itemHeight()
                // Before layout the row height is 0, and dividing by it would give no usable
                // index, so the touch is consumed without selecting anything.
                if (itemHeight <= 0) return true
                // The offset from the top is divided by the row height and truncated. For example,
                // y 75 with 20 px rows gives 3, which is "D". Clamping means a drag above or below
                // the bar selects "A" or "#".
                val index = ((event.y - paddingTop) / itemHeight).toInt().coerceIn(0, indexItems.size - 1)
                if (index != currentIndex) {
                    currentIndex = index
                    invalidate()
                    listener?.onSelectIndexItem(indexItems[index])
                }
                // Returning true on the down event keeps the rest of the gesture coming to this
                // view.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                currentIndex = -1
                invalidate()
                // Only a finished touch counts as a click; a cancelled one does not.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
