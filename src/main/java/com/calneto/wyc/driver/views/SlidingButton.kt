/*
 * Every touch is consumed and super is never called, so ordinary click listeners never fire. downX
 * keeps the last down position for the check on lift.
 */
package com.calneto.wyc.driver.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.TextView

/**
 * A button that acts when it is swiped from left to right across most of its width.
 */
class SlidingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    private var onSwipe: (() -> Unit)? = null
    private var downX = 0f

    init {
        gravity = Gravity.CENTER
    }

    fun setOnSwipeListener(l: () -> Unit) {
        onSwipe = l
    }

    fun changeButtonText(text: String) {
        this.text = text
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            // On a 200 px wide button, a lift more than 140 px to the right of the down point
            // fires the listener. Leftward or shorter moves do nothing.
            MotionEvent.ACTION_UP -> if (event.x - downX > width * 0.7f) onSwipe?.invoke()
        }
        return true
    }
}
