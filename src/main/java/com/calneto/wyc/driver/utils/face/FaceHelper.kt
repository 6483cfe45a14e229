package com.calneto.wyc.driver.utils.face

import android.hardware.Camera
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Per preview frame: face detection with the video-mode engine (plus the head angles, which the
 * caller then reads from the engine), a track id per face that stays while the engine keeps
 * tracking it, and feature extraction on worker threads, reported to the FaceListener.
 */
class FaceHelper private constructor(builder: Builder) {

    private val faceEngine: FaceEngine? = builder.faceEngine
    private val previewSize: Camera.Size? = builder.previewSize
    private val faceListener: FaceListener? = builder.faceListener
    private val frExecutor: ExecutorService = ThreadPoolExecutor(
        1, builder.frThreadNum.coerceAtLeast(1), 0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(builder.frThreadNum.coerceAtLeast(1)), ThreadPoolExecutor.DiscardPolicy()
    )
    /** The last track id given out. */
    var currentTrackId: Int = builder.currentTrackId
    private val trackIdOfFaceId = ConcurrentHashMap<Int, Int>()
    private val nameMap = ConcurrentHashMap<Int, String>()

    /** Detects the faces of an NV21 frame of the preview size; empty when the engine finds none. */
    fun onPreviewFrame(nv21: ByteArray): List<FacePreviewInfo>? {
        val engine = faceEngine ?: return ArrayList()
        val size = previewSize ?: return ArrayList()
        val faceInfoList = ArrayList<FaceInfo>()
        val code = engine.detectFaces(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faceInfoList)
        if (code != ErrorInfo.MOK) {
            faceListener?.onFail(Exception("detectFaces failed, code is $code"))
            return ArrayList()
        }
        engine.process(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faceInfoList, FaceEngine.ASF_FACE3DANGLE)
        val seen = HashSet<Int>()
        val list = faceInfoList.map {
            seen.add(it.faceId)
            FacePreviewInfo(it, trackIdOfFaceId.getOrPut(it.faceId) { ++currentTrackId })
        }
        trackIdOfFaceId.keys.retainAll(seen)
        return list
    }

    /** Extracts the face's feature on a worker thread; the listener gets it (or null) with the track id. */
    fun requestFaceFeature(nv21: ByteArray, faceInfo: FaceInfo, width: Int, height: Int, format: Int, trackId: Int) {
        val listener = faceListener ?: return
        val engine = faceEngine
        if (engine == null) {
            listener.onFaceFeatureInfoGet(null, trackId)
            return
        }
        frExecutor.execute {
            val feature = FaceFeature()
            val code = synchronized(engine) { engine.extractFaceFeature(nv21, width, height, format, faceInfo, feature) }
            if (code != ErrorInfo.MOK) {
                listener.onFail(Exception("extractFaceFeature failed, code is $code"))
                listener.onFaceFeatureInfoGet(null, trackId)
            } else {
                listener.onFaceFeatureInfoGet(feature, trackId)
            }
        }
    }

    fun getName(trackId: Int): String? = nameMap[trackId]

    fun addName(trackId: Int, name: String?) {
        if (name == null) nameMap.remove(trackId) else nameMap[trackId] = name
    }

    fun release() {
        frExecutor.shutdownNow()
        nameMap.clear()
        trackIdOfFaceId.clear()
    }

    class Builder {
        internal var faceEngine: FaceEngine? = null
        internal var frThreadNum = 1
        internal var previewSize: Camera.Size? = null
        internal var faceListener: FaceListener? = null
        internal var currentTrackId = 0

        fun faceEngine(faceEngine: FaceEngine?) = apply { this.faceEngine = faceEngine }
        fun frThreadNum(frThreadNum: Int) = apply { this.frThreadNum = frThreadNum }
        fun previewSize(previewSize: Camera.Size?) = apply { this.previewSize = previewSize }
        fun faceListener(faceListener: FaceListener) = apply { this.faceListener = faceListener }
        fun currentTrackId(currentTrackId: Int) = apply { this.currentTrackId = currentTrackId }
        fun build() = FaceHelper(this)
    }
}
