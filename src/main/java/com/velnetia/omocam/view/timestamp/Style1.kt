/*
 * A TextView that draws a bold date stamp with an outline. Each onDraw runs the inherited text
 * drawing twice: first as a 2dp black stroke, then as a filled pass in a fixed colour, so the fill
 * sits inside a dark border.
 */
package com.velnetia.omocam.view.timestamp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.velnetia.omocam.R

class Style1 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.pingfang_sc_regular)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        textSize = 12f
    }

    // Draws a black outline first, then the filled text on top
    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 10f
        // The stroke width is converted from 2dp to pixels, so the outline keeps the same physical
        // thickness on every screen density.
        paint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        setTextColor(Color.BLACK)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(Color.parseColor("#F8A500"))
        super.onDraw(canvas)
    }
}
