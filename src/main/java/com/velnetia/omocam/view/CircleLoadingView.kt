/*
 * Draws a one-dp orange ring outline that grows from the top of the view to a full circle every
 * 1.5 seconds. An ObjectAnimator started at construction sets sweepAngle through setSweepAngle,
 * which redraws, and onDraw fits the arc inside the padding.
 */
package com.velnetia.omocam.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleLoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        // Scaled by screen density so the line stays 1 dp wide: with density 3 it is 3 px.
        strokeWidth = 1 * resources.displayMetrics.density // 1dp
        style = Paint.Style.STROKE
        color = Color.parseColor("#F8A500")
    }

    private val ovalRect = RectF()
    private var sweepAngle = 0f

    init {
        startLoadingAnimation()
    }


    // 需为公开方法，ObjectAnimator 通过反射调用
    fun setSweepAngle(angle: Float) {
        // invalidate() triggers onDraw with the new angle on each animator frame.
        sweepAngle = angle
        invalidate()
    }

    private fun startLoadingAnimation() {
        // The property name must match setSweepAngle for the reflective lookup; each cycle runs
        // from 0 to 360 degrees, then starts over.
        val animator = ObjectAnimator.ofFloat(this, "sweepAngle", 0f, 360f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
        }
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width - paddingLeft - paddingRight
        val height = height - paddingTop - paddingBottom
        // Insetting by half the stroke keeps the line inside the view: with a 2 px stroke the oval
        // starts 1 px inside the padding.
        ovalRect.set(
            paddingLeft + paint.strokeWidth / 2,
            paddingTop + paint.strokeWidth / 2,
            width - paint.strokeWidth / 2 + paddingLeft,
            height - paint.strokeWidth / 2 + paddingTop
        )
        // Starts at the top (-90°), and the negative sweep draws counter-clockwise, so at
        // sweepAngle 90 the arc spans top to left.
        canvas.drawArc(ovalRect, -90f, -sweepAngle, false, paint)
    }



}
