package com.velnetia.omocam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.otaliastudios.cameraview.CameraView

/**
 * The 小框构图 frame over the preview: a centred box keeping [scale] of each side. A picture taken
 * while it is open is cropped to it (MainActivity.centerCropBitmap).
 */
class FocusBoxView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = Color.WHITE
    }
    private var camera: CameraView? = null
    private var cameraType = 0

    val scale = 0.5f

    fun open() {
        visibility = VISIBLE
    }

    fun close() {
        visibility = GONE
    }

    fun setCamera(camera: CameraView) {
        this.camera = camera
        invalidate()
    }

    fun setCameraType(type: Int) {
        cameraType = type
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dx = width * (1 - scale) / 2
        val dy = height * (1 - scale) / 2
        canvas.drawRect(dx, dy, width - dx, height - dy, paint)
    }
}
