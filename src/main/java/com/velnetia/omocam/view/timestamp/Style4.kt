/*
 * An outlined, blurred date-stamp view that draws twice: a 2dp black stroke, then a fill. It
 * differs from the other outlined styles in two ways: the fill is white, and the text is aligned
 * to the view's end edge, which suits the two-line date and time that Timestamp gives it.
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
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.velnetia.omocam.R

class Style4 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.pingfang_sc_regular)
        typeface = Typeface.create(typeface, Typeface.BOLD)
        paint.maskFilter = BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL)
        textSize = 12f
        // Gravity END together with TEXT_ALIGNMENT_VIEW_END aligns each line to the end edge. In a
        // left-to-right layout, a shorter line therefore ends where the longer line ends.
        gravity = Gravity.END
        textAlignment = View.TEXT_ALIGNMENT_VIEW_END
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
        setTextColor(Color.WHITE)
        super.onDraw(canvas)
    }
}
