/*
 * Checks that LongSampleActivity builds one row for each filter with a non-empty description, and
 * that its button opens PayActivity.
 */
package com.velnetia.omocam.demo

import android.widget.LinearLayout
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LongSampleActivityTest {

    @Test
    fun showsARowPerDescribedFilterAndSendsToPay() {
        val activity = Robolectric.buildActivity(LongSampleActivity::class.java).setup().get()
        val rows = activity.findViewById<LinearLayout>(R.id.long_sample_container)
        // Filters with an empty desc get no row, so the expected count comes from the catalogue,
        // not a fixed number.
        assertEquals(Constant.filterList.count { it.desc.isNotEmpty() }, rows.childCount)
        activity.findViewById<android.view.View>(R.id.long_sample_btn).performClick()
        assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
