/*
 * These are the callbacks CameraHelper makes: opened (with the id, orientation and mirror flag it
 * used), each preview frame, closed after release, and errors from start.
 */
package com.calneto.wyc.driver.utils.camera

import android.hardware.Camera

/** Camera events from CameraHelper. */
interface CameraListener {
    fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean)

    /** One preview frame (NV21). */
    fun onPreview(nv21: ByteArray, camera: Camera)

    fun onCameraClosed()

    fun onCameraError(e: Exception)

    fun onCameraConfigurationChanged(cameraID: Int, displayOrientation: Int)
}
