/*
 * Reserves a gap above the first item of each group, fills that gap with a title band, and pins
 * the current group's band over the top of the list. getItemOffsets leaves the gap, onDraw paints
 * a band in every gap on screen, and onDrawOver paints the pinned band above the items. All three
 * find group starts through isFirstInGroup, which compares neighbouring adapter positions with the
 * subclass's isSameGroup. The setters change the shared size and paint state and return this, so
 * calls can be chained.
 */
package com.calneto.wyc.driver.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Group headers for a vertical list: a title band above the first item of each group, and the
 * current group's band kept at the top (pushed up by the next group's band as it arrives).
 * Subclasses say which adapter positions share a group and what a position's title is.
 */
abstract class SuspendDecoration : RecyclerView.ItemDecoration() {

    /**
     * drawTitle compares titleGravity with these values; any other value aligns the title to the
     * left.
     */
    companion object {
        const val GRAVITY_LEFT = 1
        const val GRAVITY_CENTER = 2
        const val GRAVITY_RIGHT = 3
    }

    /**
     * In pixels. The same value sets both the gap that getItemOffsets reserves and the height of
     * the drawn band, so the band fills the gap exactly.
     */
    private var titleHeight = 60
    private var titleGravity = GRAVITY_LEFT
    /**
     * Moves the title in from the left edge for left alignment, or from the right edge for right
     * alignment. It has no effect when the title is centred.
     */
    private var textOffsetX = 0
    private val bgPaint = Paint().apply { color = Color.WHITE }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 36f
    }
    /**
     * Reused on every draw to measure the title, so no Rect is allocated per frame.
     */
    private val textBounds = Rect()

    /**
     * Both arguments are adapter positions, whatever their names say. The class calls it with
     * (position - 1, position) and with (position, position + 1).
     */
    abstract fun isSameGroup(priorGroupId: Int, nowGroupId: Int): Boolean

    abstract fun showTitle(position: Int): String

    /**
     * getItemOffsets reads this only while items are laid out, so item gaps pick up a new height
     * at the next layout, while the bands use it at the next draw.
     */
    fun setTitleHeight(height: Int): SuspendDecoration {
        titleHeight = height
        return this
    }

    /**
     * The value goes straight to Paint.textSize, so it is in pixels.
     */
    fun setTitleSize(size: Int): SuspendDecoration {
        textPaint.textSize = size.toFloat()
        return this
    }

    fun setTitleGravity(gravity: Int): SuspendDecoration {
        titleGravity = gravity
        return this
    }

    fun setBackgroundColor(color: Int): SuspendDecoration {
        bgPaint.color = color
        return this
    }

    fun setTextColor(color: Int): SuspendDecoration {
        textPaint.color = color
        return this
    }

    fun setTextOffsetX(offsetX: Int): SuspendDecoration {
        textOffsetX = offsetX
        return this
    }

    /**
     * Position 0 always starts a group. For any other position it compares with the item before:
     * if positions 4 and 5 are not in the same group, position 5 gets a band.
     */
    private fun isFirstInGroup(position: Int): Boolean = position == 0 || !isSameGroup(position - 1, position)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with NO_POSITION, such as one being removed, gets no gap.
        if (position != RecyclerView.NO_POSITION && isFirstInGroup(position)) {
            outRect.set(0, titleHeight, 0, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !isFirstInGroup(position)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The band is placed just above the child's top margin, inside the reserved gap. For
            // example, with child.top 300, topMargin 0 and titleHeight 60, the band runs from 240
            // to 300.
            val bottom = child.top - params.topMargin
            drawTitle(c, parent, bottom - titleHeight, bottom, showTitle(position))
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Child 0 is taken as the topmost visible item, and the pinned band shows its title.
        val first = parent.getChildAt(0) ?: return
        val position = parent.getChildAdapterPosition(first)
        if (position == RecyclerView.NO_POSITION) return
        var top = parent.paddingTop
        // With no adapter, itemCount is 0, so the push check below never passes.
        val itemCount = parent.adapter?.itemCount ?: 0
        // The next group's band pushes the sticky one up.
        if (position + 1 < itemCount && !isSameGroup(position, position + 1) && first.bottom < top + titleHeight) {
            top = first.bottom - titleHeight
        }
        drawTitle(c, parent, top, top + titleHeight, showTitle(position))
    }

    /**
     * The band spans the list's width inside its left and right padding.
     */
    private fun drawTitle(c: Canvas, parent: RecyclerView, top: Int, bottom: Int, title: String) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), bgPaint)
        textPaint.getTextBounds(title, 0, title.length, textBounds)
        val x = when (titleGravity) {
            // Centring ignores textOffsetX.
            GRAVITY_CENTER -> (left + right - textBounds.width()) / 2f
            GRAVITY_RIGHT -> (right - textOffsetX - textBounds.width()).toFloat()
            else -> (left + textOffsetX).toFloat()
        }
        val fm = textPaint.fontMetrics
        // ascent is negative and descent is positive, so subtracting their mean centres the glyphs
        // in the band. For a band from 0 to 60 with ascent -33 and descent 9, y = 30 + 12 = 42.
        val y = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2
        c.drawText(title, x, y, textPaint)
    }
}
