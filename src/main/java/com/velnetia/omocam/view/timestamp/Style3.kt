/*
 * A single-pass date-stamp view that uses its own bold font from resources and a slight blur. The
 * text is drawn only as filled glyphs in a fixed colour, with no outline.
 */
package com.velnetia.omocam.view.timestamp

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.velnetia.omocam.R

class Style3 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.ds_digital)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        paint.maskFilter = BlurMaskFilter(1.5f, BlurMaskFilter.Blur.NORMAL)
        textSize = 12f
    }

    override fun onDraw(canvas: Canvas) {
        // The style is forced to FILL on every draw, so the one pass fills the glyphs whatever
        // style the paint held before.
        paint.style = Paint.Style.FILL
        setTextColor(Color.parseColor("#F8A500"))
        super.onDraw(canvas)
    }
}
