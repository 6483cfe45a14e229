package com.calneto.wyc.driver.signin

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.SelectCountryCodeActivity
import me.yokeyword.indexablerv.IndexableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 2: the dialling-code picker. */
class CountryCodeTest : AppTest() {

    /** Lays the whole list out and returns its rows. */
    private fun rows(activity: SelectCountryCodeActivity): List<View> {
        val rv = activity.findViewById<IndexableLayout>(R.id.indexableLayout).getChildAt(0) as RecyclerView
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun texts(activity: SelectCountryCodeActivity) =
            rows(activity).map { (it as? TextView)?.text?.toString() ?: "<search>" }

    @Test
    fun pickADiallingCodeFromTheDefaultsTheIndexOrTheSearch() {
        val picker = Robolectric.buildActivity(SelectCountryCodeActivity::class.java).setup().get()
        waitFor { texts(picker).size > 20 }
        val all = texts(picker)
        // The four defaults on top, then the search row, then the letter groups of the asset.
        assertEquals(listOf("中国 +86", "中国香港 +852", "中国澳门 +853", "中国台湾 +886", "<search>", "A"), all.take(6))
        assertTrue(all.containsAll(listOf("澳大利亚 +61", "B", "巴西 +55", "Z", "英国 +44")))
        assertTrue(all.indexOf("Y") < all.indexOf("英国 +44") && all.indexOf("英国 +44") < all.indexOf("Z"))

        // The search row echoes its bound text once; let that pass the 300 ms debounce first.
        val end = System.currentTimeMillis() + 700
        while (System.currentTimeMillis() < end) waitFor { true }.also { Thread.sleep(20) }

        // Search keeps the names containing the key, in the defaults and in the list.
        rows(picker)[4].findViewById<EditText>(R.id.et_search_move).setText("香港")
        waitFor { texts(picker).none { it == "中国 +86" } }
        assertEquals(listOf("中国香港 +852", "<search>", "Z", "中国香港 +852"), texts(picker))

        rows(picker)[0].performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("852", shadowOf(picker).resultIntent.getStringExtra("code"))
    }
}
