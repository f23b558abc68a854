/*
 * Opens FilterDetailActivity with a filter, the full catalogue and show_top, then checks what its
 * button does. For a free filter it hands the filter back with its index. For a locked one it
 * sends a non-member to PayActivity. open builds a fresh activity for each test. setUp initialises
 * SPUtil first, so the settings the screen reads have storage behind them.
 */
package com.velnetia.omocam.demo

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterDetailActivityTest {

    @Before
    fun setUp() = SPUtil.init(RuntimeEnvironment.getApplication())

    private fun open(filter: Filter) = Robolectric.buildActivity(FilterDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FilterDetailActivity::class.java)
            .putExtra("filter", filter)
            .putParcelableArrayListExtra("filter_list", ArrayList(Constant.filterList))
            .putExtra("show_top", true)).setup().get()

    @Test
    fun movingThroughTheListAndUsingAFilterReturnsItAndItsIndex() {
        val activity = open(Constant.filterList[0])
        activity.findViewById<android.view.View>(R.id.detail_left).performClick() // wraps to the last
        // With 36 filters: start at 0, left wraps to 35, this right wraps back to 0, and the next
        // right gives 1.
        activity.findViewById<android.view.View>(R.id.detail_right).performClick()
        activity.findViewById<android.view.View>(R.id.detail_right).performClick()
        assertEquals(Constant.filterList[1].name, activity.findViewById<TextView>(R.id.detail_name).text.toString())
        // Using the filter sets the result and returns it.
        activity.findViewById<android.view.View>(R.id.detail_btn).performClick()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val back = result.resultIntent.getParcelableExtra<Filter>("filter")
        // The index is the filter's position in the passed list, here 1 after the moves.
        assertEquals(1, result.resultIntent.getIntExtra("index", -1))
        // The returned filter, unparcelled, equals catalogue entry 1.
        assertEquals(1, Constant.filterList.indexOf(back))
    }

    @Test
    fun aLockedFilterOpensPayForANonMember() {
        // copy(vip = true) locks a filter for this test, since no catalogue entry has vip set.
        val activity = open(Constant.filterList[2].copy(vip = true))
        // A locked filter shows the unlock label instead of the use label.
        assertEquals("立即解锁相机", activity.findViewById<TextView>(R.id.detail_btn_name).text.toString())
        activity.findViewById<android.view.View>(R.id.detail_btn).performClick()
        // Without membership the button opens PayActivity and returns no filter.
        assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
