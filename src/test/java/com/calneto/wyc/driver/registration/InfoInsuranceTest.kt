/*
 * Tests the insurance step: InfoInsuranceActivity filled and sent to the stub server, and
 * SelectPhotoDialog returning a gallery pick. The first test types the text rows, confirms the
 * type and both date pickers, supplies a photo, waits until it is drawn, then submits and checks
 * the start of FaceRegisterActivity and the stored fields. The second test follows the album
 * button to MultiImageSelectorActivity and feeds back one path to see the dialog finish with it.
 */
package com.calneto.wyc.driver.registration

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.utils.md5
import com.calneto.wyc.driver.AppTest
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.registration.RegistrationTestSupport.photo
import com.calneto.wyc.driver.registration.RegistrationTestSupport.photoFor
import com.calneto.wyc.driver.registration.RegistrationTestSupport.pick
import com.calneto.wyc.driver.registration.RegistrationTestSupport.type
import com.calneto.wyc.driver.ui.user.register.InfoInsuranceActivity
import com.facebook.drawee.view.SimpleDraweeView
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class InfoInsuranceTest : AppTest() {

    /** Under the start's graphics mode, where the picked photo is drawn in its slot and compressed for the upload. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun insuranceFormIsUploadedAndLeadsToFaceStep() {
        // The account is registered first so its id can be passed to the screen as data.
        val account = server.store().register("136" + System.nanoTime() % 100000000, md5("abc123"))
        val id = account.id.toString()
        val activity = Robolectric.buildActivity(InfoInsuranceActivity::class.java,
                Intent().putExtra("data", id)).setup().get()

        activity.type(R.id.insurName, "中国人保")
        activity.type(R.id.insurNum, "PDAA2024110100000001")
        activity.type(R.id.insurCount, "500000")
        activity.pick(R.id.insurType, "TYPE")
        activity.pick(R.id.insurFff, "std")
        activity.pick(R.id.insurExp, "std")
        activity.photoFor(R.id.insuranceImg, "insurance")
        // The form is submitted only once the photo shows in its SimpleDraweeView slot.
        waitFor { activity.findViewById<SimpleDraweeView>(R.id.insuranceImg).hierarchy.hasImage() }

        activity.findViewById<TextView>(R.id.tv_next).performClick()
        waitFor(15000) { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        // FaceRegisterActivity is matched by its class name; the account id goes as data2, with
        // code 1.
        assertEquals("com.calneto.wyc.driver.ui.user.FaceRegisterActivity", next.component!!.className)
        assertEquals(id, next.getStringExtra("data2"))
        assertEquals(1, next.getIntExtra("code", -1))

        assertEquals("中国人保", account.getString("insurName"))
        // Confirming the type picker on its first entry stores 交强险.
        assertEquals("交强险", account.getString("insurType"))
        assertTrue(account.getString("insurExp").matches(Regex("\\d{8}")))
        assertTrue(account.getString("insuranceImg").startsWith(server.baseUrl() + "upload/"))
    }

    @Test
    fun photoDialogReturnsTheGalleryPick() {
        val dialog = Robolectric.buildActivity(SelectPhotoDialog::class.java).setup().get()
        dialog.findViewById<View>(R.id.tv_album).performClick()
        val toGallery = shadowOf(dialog).nextStartedActivity
        assertEquals(MultiImageSelectorActivity::class.java.name, toGallery.component!!.className)
        val path = photo("gallery")
        // The gallery answers with a list of paths under EXTRA_RESULT; the dialog passes the
        // single path on under SelectPhotoDialog.PATH with RESULT_OK.
        shadowOf(dialog).receiveResult(toGallery, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, arrayListOf(path)))
        assertTrue(dialog.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        assertEquals(path, shadowOf(dialog).resultIntent.getStringExtra(SelectPhotoDialog.PATH))
    }
}
