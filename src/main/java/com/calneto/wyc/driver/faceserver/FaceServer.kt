package com.calneto.wyc.driver.faceserver

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.enums.DetectMode
import java.io.File
import java.io.FileOutputStream

/**
 * The local face library: per registered name a feature file (features/NAME) and the face image
 * (imgs/NAME.jpg) under the app's files dir, kept in memory while initialised. Features come from
 * the ArcSoft engine (image mode), and the 1:N search compares with it too.
 */
class FaceServer private constructor() {

    private class FaceRegisterInfo(val name: String, val featureData: ByteArray)

    private var faceEngine: FaceEngine? = null
    private val faceRegisterInfoList = ArrayList<FaceRegisterInfo>()

    companion object {
        private const val ROOT_DIR = "faceDB"
        private const val FEATURE_DIR = "features"
        private const val IMG_DIR = "imgs"
        private const val IMG_SUFFIX = ".jpg"

        private val instance = FaceServer()

        @JvmStatic
        fun getInstance(): FaceServer = instance
    }

    /** Starts the image-mode engine and loads the library; false when the engine does not start. */
    @Synchronized
    fun init(context: Context): Boolean {
        if (faceEngine != null) return true
        val engine = FaceEngine()
        val code = engine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, FaceEngine.ASF_OP_0_ONLY, 16, 1,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION)
        if (code != ErrorInfo.MOK) return false
        faceEngine = engine
        faceRegisterInfoList.clear()
        File(rootDir(context), FEATURE_DIR).listFiles()?.forEach {
            faceRegisterInfoList.add(FaceRegisterInfo(it.name, it.readBytes()))
        }
        return true
    }

    @Synchronized
    fun unInit() {
        faceRegisterInfoList.clear()
        faceEngine?.unInit()
        faceEngine = null
    }

    /** Deletes every registered face, files and memory. */
    @Synchronized
    fun clearAllFaces(context: Context) {
        faceRegisterInfoList.clear()
        File(rootDir(context), FEATURE_DIR).deleteRecursively()
        File(rootDir(context), IMG_DIR).deleteRecursively()
    }

    /**
     * Registers the first face of an NV21 frame under the name: its feature and its image are
     * saved. Returns the image's path, or null when the engine is not running or finds no face.
     */
    @Synchronized
    fun register(context: Context, nv21: ByteArray, width: Int, height: Int, name: String): String? {
        val engine = faceEngine ?: return null
        if (width <= 0 || height <= 0 || nv21.size < width * height * 3 / 2) return null
        val faceInfoList = ArrayList<FaceInfo>()
        if (engine.detectFaces(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList) != ErrorInfo.MOK
            || faceInfoList.isEmpty()) return null
        val feature = FaceFeature()
        if (engine.extractFaceFeature(nv21, width, height, FaceEngine.CP_PAF_NV21, faceInfoList[0], feature)
            != ErrorInfo.MOK || feature.featureData == null) return null

        val featureDir = File(rootDir(context), FEATURE_DIR).apply { mkdirs() }
        val imgDir = File(rootDir(context), IMG_DIR).apply { mkdirs() }
        File(featureDir, name).writeBytes(feature.featureData)
        val img = File(imgDir, name + IMG_SUFFIX)
        val rect = Rect(faceInfoList[0].rect)
        if (!rect.intersect(0, 0, width, height)) rect.set(0, 0, width, height)
        FileOutputStream(img).use {
            YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(rect, 100, it)
        }
        faceRegisterInfoList.removeAll { it.name == name }
        faceRegisterInfoList.add(FaceRegisterInfo(name, feature.featureData))
        return img.absolutePath
    }

    /** The registered face most similar to the feature, or null when the library is empty or the engine is not running. */
    @Synchronized
    fun getTopOfFaceLib(faceFeature: FaceFeature): CompareResult? {
        val engine = faceEngine ?: return null
        if (faceRegisterInfoList.isEmpty()) return null
        var best: CompareResult? = null
        val similar = FaceSimilar()
        for (info in faceRegisterInfoList) {
            if (engine.compareFaceFeature(faceFeature, FaceFeature(info.featureData), similar) != ErrorInfo.MOK) continue
            if (best == null || similar.score > best.similar) best = CompareResult(info.name, similar.score)
        }
        return best
    }

    private fun rootDir(context: Context) = File(context.filesDir, ROOT_DIR)
}
