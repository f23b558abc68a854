/*
 * Builds date-stamp views in five styles, draws them into bitmaps, and shows a dialog for choosing
 * the style. The chosen style is stored through SPUtil by way of currentStyle, and it is read each
 * time a default argument is evaluated. getTimestamp turns a Date into a styled TextView;
 * drawOnBitmap measures that view and draws it, scaled, into the bitmap's bottom-right corner;
 * showDialog draws one preview per style with drawOnBitmap.
 */
package com.velnetia.omocam.view.timestamp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

object Timestamp {
    enum class TimestampStyle {
        STYLE1,
        STYLE2,
        STYLE3,
        STYLE4,
        STYLE5;

        companion object {
            /**
             * A stored name that matches no constant falls back to STYLE1 instead of throwing.
             */
            fun fromName(name: String) =
                values().find { it.name == name } ?: STYLE1
        }
    }

    /**
     * Every read goes back to SPUtil, so nothing is cached here.
     */
    var currentStyle: TimestampStyle
        get() = TimestampStyle.fromName(SPUtil.timestampStyle)
        set(value) {
            SPUtil.timestampStyle = value.name
        }

    /**
     * Each branch uses its own date pattern and pads the text with one space on each side. The M
     * pattern leaves single-digit months unpadded, while dd pads days to two digits.
     */
    fun getTimestamp(context: Context, date: Date, style: TimestampStyle = currentStyle): TextView =
        when(style) {
            TimestampStyle.STYLE1 -> {
                val dateStr = SimpleDateFormat("yyyy.M.dd", Locale.getDefault()).format(date)
                Style1(context).also { it.text = " $dateStr " }
            }
            TimestampStyle.STYLE2 -> {
                val dateStr = SimpleDateFormat("yyyy/M/dd", Locale.getDefault()).format(date)
                Style2(context).also { it.text = " $dateStr " }
            }
            TimestampStyle.STYLE3 -> {
                val dateStr = SimpleDateFormat("yy MM dd", Locale.getDefault()).format(date)
                Style3(context).also { it.text = " $dateStr " }
            }
            TimestampStyle.STYLE4 -> {
                val dateStr = SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()).format(date)
                // Locale.US makes the a pattern give an English AM or PM marker whatever the
                // device locale, and hh gives a 12-hour clock.
                val timeStr = SimpleDateFormat("hh:mm a", Locale.US).format(date)
                Style4(context).also { it.text = " $dateStr \n $timeStr " }
            }
            TimestampStyle.STYLE5 -> {
                val dateStr = SimpleDateFormat("yyyy.M.dd", Locale.getDefault()).format(date)
                Style5(context).also { it.text = " $dateStr " }
            }
        }

    /**
     * The bitmap must be mutable, because Canvas(bitmap) rejects immutable bitmaps.
     */
    fun drawOnBitmap(bitmap: Bitmap, context: Context, date: Date, style: TimestampStyle = currentStyle) {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(bitmap, 0F, 0F, null)
        val textView = getTimestamp(context, date, style)
        // UNSPECIFIED in both directions lets the view report its natural text size, and the
        // aspect ratio below is taken from that size.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Scale the timestamp to a quarter of the bitmap width, anchored at the bottom-right corner
        val aspect = textView.measuredWidth.toFloat() / textView.measuredHeight.toFloat()
        // Example: a 4000x3000 bitmap and a 200x50 measured view give aspect 4, width 1000 and
        // height 250. The margin is 3000*0.045 = 135, so x = 2865, y = 2615, and the canvas scales
        // by 5 on both axes.
        val width = bitmapWidth * 0.25f
        val height = width / aspect
        // The view needs bounds from layout before draw, otherwise it has no size to draw into.
        textView.layout(0, 0, textView.measuredWidth, textView.measuredHeight)
        val x = bitmapWidth - width - min(bitmapWidth, bitmapHeight) * 0.045f
        val y = bitmapHeight - height - min(bitmapWidth, bitmapHeight) * 0.045f
        // save and restore keep the translate and scale from affecting later draws on this canvas.
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(width / textView.measuredWidth, height / textView.measuredHeight)
        textView.draw(canvas)
        canvas.restore()
    }

    /**
     * Held only in memory, so it is true again whenever the object is created anew in a new
     * process.
     */
    var tempAddTimestamp = true

    fun showDialog(context: Context, showTemp: Boolean, okCb: (() -> Unit)? = null) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_timestamp, null)
        val enableLl = dialogView.findViewById<View>(R.id.timestamp_enable_ll).apply {
            if (!showTemp) visibility = View.GONE
        }
        val enableIv = dialogView.findViewById<ImageView>(R.id.timestamp_enable_iv).apply {
            setImageResource(if (tempAddTimestamp) R.drawable.switch_on else R.drawable.switch_off)
        }
        val cancelIv = dialogView.findViewById<View>(R.id.timestamp_cancel_iv)
        val okIv = dialogView.findViewById<View>(R.id.timestamp_ok_iv)
        val timestampLl = dialogView.findViewById<LinearLayout>(R.id.timestamp_ll)
        var selectStyle = currentStyle
        TimestampStyle.values().forEach { style ->
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.timestamp_bg,
                BitmapFactory.Options().apply {
                    // inMutable is required because drawOnBitmap wraps the decoded bitmap in a
                    // Canvas.
                    inMutable = true
                })
            drawOnBitmap(bitmap, context, Date(), style)
            val iv = ImageView(context).apply {
                foreground = if (style == currentStyle) AppCompatResources.getDrawable(context, R.drawable.timestamp_bg_border) else null
                layoutParams = FrameLayout.LayoutParams(Utils.dp2px(228f), Utils.dp2px(69.5f))
                setImageBitmap(bitmap)
                setOnClickListener {
                    selectStyle = style
                    // Only ImageViews are counted, so the spacer Views are skipped. The index then
                    // matches the style's position in values(), as long as the layout holds no
                    // other ImageView children.
                    timestampLl.children.filter { it is ImageView }.forEachIndexed { index, view ->
                        view.foreground = if (index == TimestampStyle.values().indexOf(style)) AppCompatResources.getDrawable(context, R.drawable.timestamp_bg_border) else null
                    }
                }
            }
            // A 15dp spacer goes before every preview except the first.
            if (TimestampStyle.values().indexOf(style) != 0) timestampLl.addView(View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, Utils.dp2px(15f))
            })
            timestampLl.addView(iv)
        }
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialogTheme)
        builder.setView(dialogView)
        val dialog = builder.create()
        enableIv.setOnClickListener {
            // The flag flips at once, so Cancel does not undo it.
            tempAddTimestamp = !tempAddTimestamp
            enableIv.setImageResource(if (tempAddTimestamp) R.drawable.switch_on else R.drawable.switch_off)
        }
        cancelIv.setOnClickListener {
            dialog.dismiss()
        }
        okIv.setOnClickListener {
            // The chosen style is saved only here; Cancel discards selectStyle.
            currentStyle = selectStyle
            okCb?.invoke()
            dialog.dismiss()
        }
        dialog.show()
        // The extra height makes room for the enable row when it is visible.
        dialog.window?.setLayout(Utils.dp2px(277f), Utils.dp2px(if (showTemp) 415f else 382f))
    }
}
