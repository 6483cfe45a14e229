/*
 * Builds one equal-width tab per page of a ViewPager and keeps the selection in step with the
 * pager both ways. A tap on a tab sets the pager's current item, and the pager's page-selected
 * callback calls select. select recolours the tabs and invalidates, so dispatchDraw paints the bar
 * under the tab at selectedPosition. If the pager has no adapter yet, the strip is left empty.
 */
package com.calneto.wyc.driver.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.calneto.wyc.driver.R
import org.jetbrains.anko.dip

/**
 * A row of tabs over a ViewPager: one tab per page title, a tap shows that page, a page change
 * moves the selection, and a bar is drawn under the selected tab.
 */
class TabStrip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val indicatorPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.colorAccent) }
    /**
     * 2 dp, converted to pixels.
     */
    private val indicatorHeight = context.dip(2)

    /** The position of the selected tab. */
    var selectedPosition = 0
        private set

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun setViewPager(viewPager: ViewPager) {
        // Clears earlier tabs, so calling this again rebuilds the strip.
        removeAllViews()
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.textSize = 16f
            tab.setOnClickListener { viewPager.currentItem = i }
            // A width of 0 with weight 1 shares the width evenly: four pages on 1080 px give each
            // tab 270 px.
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        // The listener only reports later page changes, so the starting page is selected here.
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        // No bounds check is made. A position with no child tab draws no bar, because dispatchDraw
        // returns when getChildAt gives null.
        selectedPosition = position
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as TextView
            tab.isSelected = i == position
            tab.setTextColor(ContextCompat.getColor(context, if (i == position) R.color.colorAccent else R.color.color_33))
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawn after the children, so the bar sits on top of the tabs.
        super.dispatchDraw(canvas)
        val tab = getChildAt(selectedPosition) ?: return
        // The bar covers the middle half of the tab: a 270 px tab gets a 67.5 px inset on each
        // side, giving a 135 px bar along the bottom indicatorHeight pixels.
        val inset = tab.width / 4f
        canvas.drawRect(tab.left + inset, (height - indicatorHeight).toFloat(), tab.right - inset, height.toFloat(), indicatorPaint)
    }
}
