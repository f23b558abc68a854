/*
 * An outlined date-stamp view that draws twice like the other stroke-then-fill styles: a 2dp black
 * stroke, then a fill in a fixed colour. Its paint also carries a blur mask, so both the outline
 * and the fill come out softened.
 */
package com.velnetia.omocam.view.timestamp

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.velnetia.omocam.R

class Style2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.pingfang_sc_regular)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        // The mask filter is set once on the shared paint and stays active for both onDraw passes.
        // Its radius of 2f is not converted from dp, unlike the stroke width.
        paint.maskFilter = BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL)
        textSize = 12f
    }

    // Draws a black outline first, then the filled text on top
    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 10f
        paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        setTextColor(Color.BLACK)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(Color.parseColor("#F8A500"))
        super.onDraw(canvas)
    }
}
