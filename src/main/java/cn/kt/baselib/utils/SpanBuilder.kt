/*
 * Applies sizes, typeface styles and colours to character ranges of one fixed text; each call
 * returns the same builder.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * Styles parts of a text: sizes in sp, a typeface style, a colour resource.
 */
class SpanBuilder(text: CharSequence) {
    /**
     * Returned as is by build, so spans added after build still appear in that text.
     */
    private val span = SpannableString(text)

    fun size(start: Int, end: Int, sizeSp: Int) = apply {
        // The true flag makes the size density-independent pixels. Ranges run from start inclusive
        // to end exclusive; indices outside the text throw.
        span.setSpan(AbsoluteSizeSpan(sizeSp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun style(start: Int, end: Int, style: Int = Typeface.BOLD) = apply {
        span.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun color(ctx: Context, start: Int, end: Int, @ColorRes color: Int) = apply {
        span.setSpan(ForegroundColorSpan(ContextCompat.getColor(ctx, color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun build(): CharSequence = span
}
