/*
 * Places its child after normal layout by setting translationY from the current state, and moves
 * it again whenever state changes after the first layout. Offsets come from the child's height and
 * peekHeight, and each move reports a slide fraction from 0 (hidden) to 1 (expanded) to the
 * callback.
 */
package com.calneto.wyc.driver.behavior

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * 顶部弹出的面板（BottomSheetBehavior 的顶部版本）：展开时整块显示，收起时只露出底部 peekHeight，
 * 隐藏时完全移出屏幕。状态值同 BottomSheetBehavior：3 展开，4 收起，5 隐藏。
 */
class SheetBehavior @JvmOverloads constructor(context: Context? = null, attrs: AttributeSet? = null) :
    CoordinatorLayout.Behavior<View>(context, attrs) {

    abstract class SheetCallback {
        abstract fun onStateChanged(bottomSheet: View, newState: Int)
        abstract fun onSlide(bottomSheet: View, slideOffset: Float)
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4
        const val STATE_HIDDEN = 5

        fun from(view: View): SheetBehavior {
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            return params.behavior as? SheetBehavior
                ?: throw IllegalArgumentException("The view is not associated with SheetBehavior")
        }
    }

    /** 收起时露出的高度（px），默认 40dp */
    var peekHeight: Int = ((context?.resources?.displayMetrics?.density ?: 1f) * 40).toInt()

    var isHideable = false

    /**
     * Set on first layout; until then state changes are stored but neither move the view nor reach
     * the callback.
     */
    private var sheet: View? = null
    private var callback: SheetCallback? = null

    var state: Int = STATE_COLLAPSED
        set(value) {
            // HIDDEN is ignored unless isHideable, and setting the current value again does
            // nothing.
            if (value == STATE_HIDDEN && !isHideable) return
            if (field == value) return
            field = value
            sheet?.let {
                applyOffset(it)
                callback?.onStateChanged(it, value)
            }
        }

    fun expand() {
        state = STATE_EXPANDED
    }

    fun collapsed() {
        state = STATE_COLLAPSED
    }

    fun setBottomSheetCallback(callback: SheetCallback?) {
        this.callback = callback
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        parent.onLayoutChild(child, layoutDirection)
        sheet = child
        applyOffset(child)
        return true
    }

    private fun applyOffset(child: View) {
        val h = child.height
        // For example, height 300 and peekHeight 105 give -195 when collapsed and -300 when
        // hidden; a peekHeight at or above the height gives 0.
        child.translationY = when (state) {
            STATE_EXPANDED -> 0f
            STATE_HIDDEN -> -h.toFloat()
            else -> -(h - peekHeight).coerceAtLeast(0).toFloat()
        }
        // With the numbers above: expanded 1, collapsed 1 - 195/300 = 0.35, hidden 0; a zero
        // height reports 0 instead of dividing by it.
        callback?.onSlide(child, if (h == 0) 0f else 1f + child.translationY / h)
    }
}
