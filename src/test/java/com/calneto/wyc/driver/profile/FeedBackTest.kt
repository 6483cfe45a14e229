/*
 * Types into the feedback screen and checks its weighted counter, its refusal of blank text, and
 * what the stub server records once the text is sent.
 */
package com.calneto.wyc.driver.profile

import android.widget.EditText
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.ui.user.FeedBackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubserver.ProfileApi

/** Job 4: feedback with its counter and empty check. */
class FeedBackTest : ProfileTestBase() {

    @Test
    fun sendFeedbackCountingWideCharactersAsOne() {
        signIn()
        val screen = open(FeedBackActivity::class.java)
        assertEquals("提交", screen.text(R.id.tv_right))
        val et = screen.findViewById<EditText>(R.id.et_content)
        // ASCII counts half: "ab中" is 2, "abc" 1.5 shown as 1.
        et.setText("ab中")
        // "a" and "b" count 0.5 each and "中" counts 1, which makes 2.
        assertEquals("2/200", screen.text(R.id.tv_count))
        et.setText("abc")
        // 0.5 × 3 = 1.5, which is cut down to 1 for display.
        assertEquals("1/200", screen.text(R.id.tv_count))

        // Text made only of spaces counts as empty, so a prompt is shown and nothing is sent.
        et.setText("   ")
        assertEquals("我们的进步离不开您的每一个建议，期待你的心声！", toastOf { screen.click(R.id.tv_right) })
        assertEquals(listOf<String>(), ProfileApi.of(server).feedbackOf(driver.id.toString()))

        et.setText(" 希望增加夜间模式 ")
        // Clearing the toasts makes the next latest toast the one from submitting.
        ShadowToast.reset()
        screen.click(R.id.tv_right)
        waitFor { screen.isFinishing }
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast())
        // The server receives the text with its outer spaces removed.
        assertEquals(listOf("希望增加夜间模式"), ProfileApi.of(server).feedbackOf(driver.id.toString()))
        assertTrue(screen.isFinishing)
    }
}
