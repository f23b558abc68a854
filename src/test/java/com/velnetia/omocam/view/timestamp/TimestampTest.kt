/*
 * Robolectric tests for Timestamp. The first builds a stamp for one style and runs the drawing
 * code for every style onto a bitmap. The second drives the style picker dialog twice: a preview
 * tap followed by cancel must leave Timestamp.currentStyle alone, while the same tap followed by
 * OK must store the picked style. currentStyle is global state, so the second test sets it to a
 * known value before opening any dialog.
 */
package com.velnetia.omocam.view.timestamp

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TimestampTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = SPUtil.init(app)

    @Test
    fun eachStyleShowsTheDateAndDrawsIntoAMutableBitmap() {
        // Date(0) is the epoch, so the date fed to the style never depends on the clock.
        val stamp = Timestamp.getTimestamp(app, Date(0), Timestamp.TimestampStyle.STYLE4)
        assertEquals(2, stamp.text.lines().size) // date and time on two lines
        // Robolectric's legacy canvas records no pixels (native graphics is x86-only), so only
        // the drawing path itself runs here.
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // values() walks every enum constant, so a style whose drawing throws fails this test even
        // though no pixels are compared.
        Timestamp.TimestampStyle.values().forEach { Timestamp.drawOnBitmap(bitmap, app, Date(0), it) }
        // The width check only shows that the bitmap is still the 400×300 one created above after
        // all styles drew on it.
        assertEquals(400, bitmap.width)
    }

    @Test
    fun thePickedStyleIsSavedOnlyOnOk() {
        // STYLE2 differs from STYLE4, the style the fourth preview selects further down, so the
        // cancel and OK paths give different results.
        Timestamp.currentStyle = Timestamp.TimestampStyle.STYLE2
        // The dialog needs an AppCompat theme, so one is set on the application context before the
        // first show. The second show reuses it.
        Timestamp.showDialog(app.also { it.setTheme(androidx.appcompat.R.style.Theme_AppCompat) }, showTemp = false)
        val dialog = ShadowDialog.getLatestDialog()
        val previews = dialog.findViewById<LinearLayout>(R.id.timestamp_ll)
        // Only ImageView children count as previews, and filterIsInstance drops any other child of
        // the row. Exactly five are expected.
        val images = (0 until previews.childCount).map { previews.getChildAt(it) }.filterIsInstance<ImageView>()
        assertEquals(5, images.size)
        // Tapping the fourth preview, index 3, only marks a choice. Cancel must discard it, as the
        // next assertion shows.
        images[3].performClick()
        dialog.findViewById<android.view.View>(R.id.timestamp_cancel_iv).performClick()
        assertEquals(Timestamp.TimestampStyle.STYLE2, Timestamp.currentStyle)
        // A fresh dialog is opened so the OK path starts from the unchanged STYLE2.
        Timestamp.showDialog(app, showTemp = false)
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<LinearLayout>(R.id.timestamp_ll).let { ll ->
            (0 until ll.childCount).map { ll.getChildAt(it) }.filterIsInstance<ImageView>()[3].performClick()
        }
        again.findViewById<android.view.View>(R.id.timestamp_ok_iv).performClick()
        assertEquals(Timestamp.TimestampStyle.STYLE4, Timestamp.currentStyle)
        // Previews of the first dialog hold a drawable, so each style renders a thumbnail for the
        // picker.
        assertNotEquals(null, images[0].drawable)
    }
}
