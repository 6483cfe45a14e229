/*
 * Gets one image path from the user, from a camera shot or a single-image gallery pick, and
 * returns it as the activity result. onCreate pins the sheet full-width to the bottom edge and
 * wires its three rows. Both answers arrive in onActivityResult, which turns each into one path
 * and finishes. The camera's target file is kept in cameraFile, which onSaveInstanceState and
 * onCreate carry across a recreation of the activity.
 */
package cn.kt.baselib.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import cn.kt.baselib.R
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import java.io.File

/**
 * A bottom sheet started for a result: take a photo with the camera (into a file of the app's cache)
 * or pick one image from the gallery. Finishes with RESULT_OK and the image's local path in the
 * extra [PATH]; cancelled or failed, with RESULT_CANCELED.
 */
class SelectPhotoDialog : BaseActivity() {

    companion object {
        const val PATH = "path"
        private const val REQUEST_CAMERA = 1
        private const val REQUEST_ALBUM = 2
    }

    /**
     * Set just before the camera starts and read when its result comes back, so it must outlive
     * the activity being recreated in between.
     */
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_photo)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        cameraFile = savedInstanceState?.getString(PATH)?.let { File(it) }
        findViewById<TextView>(R.id.tv_camera).setOnClickListener { takePhoto() }
        findViewById<TextView>(R.id.tv_album).setOnClickListener {
            val intent = Intent(this, MultiImageSelectorActivity::class.java)
            // A count of 1 limits the selector to a single image, so its result list holds at most
            // one path.
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1)
            startActivityForResult(intent, REQUEST_ALBUM)
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { finish() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraFile?.let { outState.putString(PATH, it.absolutePath) }
    }

    private fun takePhoto() {
        // externalCacheDir is null when external storage is unavailable, and then the internal
        // cache is used.
        val dir = File(externalCacheDir ?: cacheDir, "photos")
        dir.mkdirs()
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        // getUriForFile throws IllegalArgumentException when no path configured for this
        // FileProvider authority covers the file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Without these grants the camera app could not write the image through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With no app to handle the capture intent, the sheet shows a toast and stays open.
        if (intent.resolveActivity(packageManager) == null) {
            errorToast("没有可用的相机")
            return
        }
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the sheet open so the user can choose again.
        if (resultCode != Activity.RESULT_OK) return
        val path = when (requestCode) {
            // A missing or zero-length file counts as no photo.
            REQUEST_CAMERA -> cameraFile?.takeIf { it.exists() && it.length() > 0 }?.absolutePath
            REQUEST_ALBUM -> data?.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT)?.firstOrNull()
            else -> null
        } ?: return
        setResult(Activity.RESULT_OK, Intent().putExtra(PATH, path))
        finish()
    }
}
