/*
 * Boxes accumulate through addFaceInfo until clearFaceInfo empties them. Both post a redraw, so
 * they may be called off the UI thread, and onDraw strokes each rect in green.
 */
package com.calneto.wyc.driver.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.calneto.wyc.driver.models.DrawInfo
import java.util.concurrent.CopyOnWriteArrayList

/** Overlay over the camera preview that draws the boxes of the faces found. */
class FaceRectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Copy-on-write lets onDraw iterate while another thread adds or clears boxes.
     */
    private val drawInfoList = CopyOnWriteArrayList<DrawInfo>()
    private val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (info in drawInfoList) canvas.drawRect(info.rect, paint)
    }

    fun clearFaceInfo() {
        drawInfoList.clear()
        postInvalidate()
    }

    fun addFaceInfo(faceInfoList: List<DrawInfo>) {
        drawInfoList.addAll(faceInfoList)
        postInvalidate()
    }
}
