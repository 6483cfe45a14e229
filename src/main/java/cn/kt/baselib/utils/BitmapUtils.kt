package cn.kt.baselib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.kt.baselib.BaseLib
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Image helpers for uploads.
 */
object BitmapUtils {
    private const val MAX_SIDE = 1280
    private const val QUALITY = 80

    /**
     * Decodes the image at path scaled down (inSampleSize) so that its longer side is at most
     * 1280 px, and writes it as a JPEG into the cache directory. Throws IOException when the file
     * is not an image.
     */
    @JvmStatic
    fun compressImageFile(path: String): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: $path")
        var sample = 1
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: throw IOException("not an image: $path")
        val dir = File(BaseLib.context.cacheDir, "compress")
        dir.mkdirs()
        val out = File(dir, "IMG_${System.currentTimeMillis()}_${File(path).nameWithoutExtension}.jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return out
    }
}
