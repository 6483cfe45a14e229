package com.calneto.wyc.driver.utils

/**
 * Maps face boxes from camera preview coordinates to the overlay's: the preview and overlay sizes,
 * the camera's display orientation and id, and whether the preview is mirrored.
 */
class DrawHelper(
    private val previewWidth: Int,
    private val previewHeight: Int,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private var cameraDisplayOrientation: Int,
    private val cameraId: Int,
    private val isMirror: Boolean
) {
    fun setCameraDisplayOrientation(cameraDisplayOrientation: Int) {
        this.cameraDisplayOrientation = cameraDisplayOrientation
    }
}
