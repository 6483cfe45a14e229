/*
 * init registers surface callbacks, so that start runs when the preview surface appears and stop
 * runs when it goes away. start chooses the camera id, derives the display orientation from the
 * builder's rotation and picks a preview size before binding the surface. stop undoes this in
 * reverse order. mCamera is the state that both share.
 */
package com.calneto.wyc.driver.utils.camera

import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View

/**
 * Opens a camera (android.hardware.Camera) once its preview view (TextureView or SurfaceView) has a
 * surface, shows the NV21 preview there and hands each frame to the CameraListener.
 */
class CameraHelper private constructor(builder: Builder) : Camera.PreviewCallback {

    private var previewDisplayView: View? = builder.previewDisplayView
    private val previewViewSize: Point? = builder.previewViewSize
    private val rotation: Int = builder.rotation
    private val specificCameraId: Int? = builder.specificCameraId
    private val isMirror: Boolean = builder.isMirror
    private var cameraListener: CameraListener? = builder.cameraListener
    private var mCamera: Camera? = null
    private var mCameraId = 0
    private var displayOrientation = 0

    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = start()
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            stop()
            return false
        }
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = start()
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) = stop()
    }

    /** Waits for the preview view's surface, then opens the camera. */
    fun init() {
        // Only a TextureView or a SurfaceView gets a callback. With any other view, or none,
        // nothing here ever triggers start.
        when (val view = previewDisplayView) {
            is TextureView -> view.surfaceTextureListener = textureListener
            is SurfaceView -> view.holder.addCallback(surfaceCallback)
        }
    }

    /**
     * The instance lock serializes start and stop, which both read and write mCamera.
     */
    @Synchronized
    fun start() {
        // A second start while a camera is open does nothing, so a repeated surface callback
        // cannot open the camera twice.
        if (mCamera != null) return
        try {
            // A specific id is used only when it is below the camera count; otherwise the last
            // index is taken, never below 0. With two cameras, id 5 or no id both give 1.
            mCameraId = specificCameraId?.takeIf { it < Camera.getNumberOfCameras() } ?: (Camera.getNumberOfCameras() - 1).coerceAtLeast(0)
            val camera = Camera.open(mCameraId)
            mCamera = camera
            // cameraOri reads mCameraId, so the id must be assigned first.
            displayOrientation = cameraOri(rotation)
            camera.setDisplayOrientation(displayOrientation)
            val parameters = camera.parameters
            parameters.previewFormat = ImageFormat.NV21
            bestSize(parameters.supportedPreviewSizes)?.let { parameters.setPreviewSize(it.width, it.height) }
            camera.parameters = parameters
            when (val view = previewDisplayView) {
                is TextureView -> camera.setPreviewTexture(view.surfaceTexture)
                is SurfaceView -> camera.setPreviewDisplay(view.holder)
            }
            camera.setPreviewCallback(this)
            camera.startPreview()
            cameraListener?.onCameraOpened(camera, mCameraId, displayOrientation, isMirror)
        } catch (e: Exception) {
            cameraListener?.onCameraError(e)
        }
    }

    @Synchronized
    fun stop() {
        val camera = mCamera ?: return
        // The callback is cleared before stopping and releasing, so no frame arrives for a
        // released camera.
        camera.setPreviewCallback(null)
        camera.stopPreview()
        camera.release()
        mCamera = null
        cameraListener?.onCameraClosed()
    }

    /**
     * Dropping the view and the listener leaves no references to them, and no further events are
     * delivered.
     */
    fun release() {
        stop()
        previewDisplayView = null
        cameraListener = null
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        if (data != null) cameraListener?.onPreview(data, camera)
    }

    /** The display orientation for the screen rotation, as the camera's mounting requires. */
    private fun cameraOri(rotation: Int): Int {
        val degrees = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(mCameraId, info)
        // Front camera with orientation 270 at ROTATION_90: (360 - 360 % 360) % 360 = 0. Back
        // camera with orientation 90 at ROTATION_0: (90 - 0 + 360) % 360 = 90.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + degrees) % 360) % 360
        else (info.orientation - degrees + 360) % 360
    }

    /** The preview size whose aspect ratio is closest to the preview view's (the largest when the view is not measured). */
    private fun bestSize(sizes: List<Camera.Size>?): Camera.Size? {
        // With no sizes this returns null, and start then keeps the camera's default preview size.
        if (sizes.isNullOrEmpty()) return null
        val view = previewViewSize
        if (view == null || view.x == 0 || view.y == 0) return sizes.maxByOrNull { it.width * it.height }
        // Dividing max by min gives the same ratio for portrait and landscape views. A 1080x1920
        // view gives 1.78, so 1280x720 (1.78) beats 640x480 (1.33). On a tie, the earlier size
        // wins.
        val ratio = Math.max(view.x, view.y).toFloat() / Math.min(view.x, view.y)
        return sizes.minByOrNull { Math.abs(it.width.toFloat() / it.height - ratio) }
    }

    /**
     * Each setter returns the builder for chaining. CameraHelper copies the values when it is
     * built, so later builder changes do not reach it.
     */
    class Builder {
        internal var previewDisplayView: View? = null
        internal var previewViewSize: Point? = null
        internal var rotation = 0
        internal var specificCameraId: Int? = null
        internal var isMirror = false
        internal var cameraListener: CameraListener? = null

        fun previewOn(view: View) = apply { previewDisplayView = view }
        fun previewViewSize(size: Point) = apply { previewViewSize = size }
        fun rotation(rotation: Int) = apply { this.rotation = rotation }
        fun specificCameraId(id: Int) = apply { specificCameraId = id }
        fun isMirror(mirror: Boolean) = apply { isMirror = mirror }
        fun cameraListener(listener: CameraListener) = apply { cameraListener = listener }
        fun build() = CameraHelper(this)
    }
}
