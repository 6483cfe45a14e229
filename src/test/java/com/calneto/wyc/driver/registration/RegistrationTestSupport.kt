package com.calneto.wyc.driver.registration

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import cn.kt.baselib.activity.SelectPhotoDialog
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Helpers shared by the registration tests: form rows, the pickers' confirm button, test photos. */
object RegistrationTestSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Types into an InputItemView row. */
    fun Activity.type(rowId: Int, text: String) {
        findViewById<View>(rowId).findViewById<EditText>(R.id.et_input).setText(text)
    }

    /** Taps a field that opens a picker dialog (tag), then the dialog's 确定 (first item / shown date). */
    fun AppCompatActivity.pick(fieldId: Int, tag: String) {
        findViewById<View>(fieldId).performClick()
        idle()
        val dialog = supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        dialog.view!!.findViewById<View>(R.id.tv_sure).performClick()
        idle()
    }

    /** Taps a field whose picker opens after a server list arrives, then the picker's 确定. */
    fun AppTest.pickFromServer(activity: AppCompatActivity, fieldId: Int, tag: String) {
        activity.findViewById<View>(fieldId).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        idle()
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!
                .findViewById<View>(R.id.tv_sure).performClick()
        idle()
    }

    /** Taps a photo field: SelectPhotoDialog opens and answers with a test photo. */
    fun Activity.photoFor(viewId: Int, name: String) {
        findViewById<View>(viewId).performClick()
        val toPhoto = shadowOf(this).nextStartedActivity
        assertEquals(SelectPhotoDialog::class.java.name, toPhoto.component!!.className)
        shadowOf(this).receiveResult(toPhoto, Activity.RESULT_OK,
                Intent().putExtra(SelectPhotoDialog.PATH, photo(name)))
    }

    /** A small real JPEG on disk, as the camera or gallery would give. */
    fun photo(name: String): String {
        val img = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.ORANGE
        g.fillRect(0, 0, 320, 200)
        g.dispose()
        val f = File.createTempFile(name, ".jpg")
        ImageIO.write(img, "jpg", f)
        return f.absolutePath
    }
}
