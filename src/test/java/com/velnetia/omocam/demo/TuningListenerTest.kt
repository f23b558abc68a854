/*
 * Calls the slider listeners' onProgressChanged directly, with a null SeekBar and fromUser true.
 * Each listener must write a scaled value into its filter and show that value in the indicator
 * TextView. Single-filter listeners take the filter itself. Chain listeners take a MultiFilter
 * from filterProviderMap and reach a stage by its index in filters.
 */
package com.velnetia.omocam.demo

import android.widget.TextView
import com.otaliastudios.cameraview.filter.filters
import com.otaliastudios.cameraview.filters.MengHe2Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter
import com.velnetia.omocam.entity.filterProviderMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TuningListenerTest {
    private val indicator = TextView(RuntimeEnvironment.getApplication())

    @Test
    fun aListenerSetsItsFilterParameterAndShowsIt() {
        val filter = SoftLightFilter()
        // Progress 45 becomes opacity 0.45, so this listener divides by 100, and the indicator
        // shows the same value as text.
        SoftLightOpacityListener(filter, indicator).onProgressChanged(null, 45, true)
        assertEquals(0.45f, filter.opacity)
        assertEquals("0.45", indicator.text.toString())
        // The MengHe listeners work on MengHe2Filter, which has the same members.
        val mengHe = MengHe2Filter()
        // Progress 250 becomes 0.25, so this listener divides by 1000.
        MengHeShadowsListener(mengHe, indicator).onProgressChanged(null, 250, true)
        assertEquals(0.25f, mengHe.shadows)
    }

    @Test
    fun chainListenersReachTheirStageByIndex() {
        val dream = filterProviderMap.getValue("Dream-00s").filter
        // Progress 6 lands unchanged as the blurRadius of stage 1 in the Dream-00s chain.
        Seek5MultiBlurListener(dream, indicator).onProgressChanged(null, 6, true)
        assertEquals(6, (dream.filters[1] as MengHe2Filter).blurRadius)
        GaussBlurRadiusListener(dream, indicator).onProgressChanged(null, 3, true)
        // Only the indicator is checked here: progress 3 is shown as "3", with no decimals.
        assertEquals("3", indicator.text.toString())
    }
}
