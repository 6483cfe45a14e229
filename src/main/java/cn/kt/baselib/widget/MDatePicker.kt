package cn.kt.baselib.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.NumberPicker
import cn.kt.baselib.R
import java.util.Locale

/**
 * A year / month / day spinner (the platform DatePicker in spinner mode) with the limits, looks
 * and "yyyy-MM-dd" read-out the date dialogs use.
 */
class MDatePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    private val picker: DatePicker =
            LayoutInflater.from(context).inflate(R.layout.view_m_date_picker, this, true).findViewById(R.id.datePicker)

    fun setMaxDate(max: Long) {
        picker.maxDate = max
    }

    fun setMinDate(min: Long) {
        picker.minDate = min
    }

    /** Height in px of the lines around the selected row (Android 10 and later). */
    fun setDividerHeight(height: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) numberPickers(picker).forEach { it.selectionDividerHeight = height }
    }

    /** Text size in sp of the wheels (Android 10 and later). */
    fun setTextSize(size: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
            numberPickers(picker).forEach { it.textSize = px }
        }
    }

    /** The picked date as "yyyy-MM-dd". */
    fun getDate(): String =
            String.format(Locale.CHINA, "%04d-%02d-%02d", picker.year, picker.month + 1, picker.dayOfMonth)

    private fun numberPickers(v: View): List<NumberPicker> = when (v) {
        is NumberPicker -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { numberPickers(v.getChildAt(it)) }
        else -> emptyList()
    }
}
