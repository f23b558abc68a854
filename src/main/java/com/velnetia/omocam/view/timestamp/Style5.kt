/*
 * A two-pass outlined date-stamp view with its own bold font from resources. Each draw strokes the
 * text in black at 2dp and then fills it in a fixed colour, and a blur mask on the shared paint
 * softens both passes.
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

class Style5 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.led_board_7)
        typeface = Typeface.create(typeface, Typeface.BOLD)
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
        // Switching back to FILL before the second pass is required. Without it, the second call
        // would stroke again and the insides of the glyphs would stay empty.
        paint.style = Paint.Style.FILL
        setTextColor(Color.parseColor("#F8A500"))
        super.onDraw(canvas)
    }
}
