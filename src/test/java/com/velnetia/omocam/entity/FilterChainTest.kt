/*
 * Checks the catalogue in Constant.filterList against the chains that filterProviderMap builds for
 * it. A catalogue entry stores slider values, and the matching provider's Changed methods push
 * those values into its MultiFilter; the test then reads each stage back by class and index. It
 * also checks that copy(), which snapshots use, keeps the value parameter1 sets, and that the
 * Dream presets keep their own values whatever slider value arrives. Finally it checks that every
 * catalogue name has a provider whose filter property builds a new chain on each read. SPUtil is
 * initialised before each test.
 */
package com.velnetia.omocam.entity

import com.otaliastudios.cameraview.filter.filters
import com.otaliastudios.cameraview.filters.DNoiseFilter
import com.otaliastudios.cameraview.filters.GaussBlur2Filter
import com.otaliastudios.cameraview.filters.GaussBlurFilter
import com.otaliastudios.cameraview.filters.LutFilter
import com.otaliastudios.cameraview.filters.MengHe2Filter
import com.otaliastudios.cameraview.filters.SesanFilter
import com.otaliastudios.cameraview.filters.SharpnessFilter
import com.otaliastudios.cameraview.filters.SoftLightFilter
import com.otaliastudios.cameraview.filters.VignetteFilter
import com.otaliastudios.cameraview.filters.WhiteBalanceFilter
import com.otaliastudios.cameraview.filters.ZaoFilter
import com.velnetia.omocam.Constant
import com.velnetia.omocam.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterChainTest {

    @Before
    fun setUp() = SPUtil.init(RuntimeEnvironment.getApplication())

    @Test
    fun aCatalogueFilterChainTakesTheStoredSliderValues() {
        // Fuji-X is used because its chain has a stage for each of the five sliders pushed below.
        val filter = Constant.filterList.first { it.name == "Fuji-X" }
        // The sliders store their values under the filter's name; the screen then pushes them in.
        filter.zaodianValue = 0.3f
        filter.rouguangValue = 0.6f
        filter.sesanValue = 0.009f
        filter.anjiaoValue = 0.5f
        filter.sewenValue = 0.4f
        filter.baoguangValue = 0.5f
        // A filter made again (a restart or a parcel) reads the stored exposure back.
        assertEquals(0.5f, filter.copy().baoguangValue)
        val provider = filterProviderMap.getValue(filter.name)
        // The chain is read once and kept, because each read of provider.filter builds a new
        // chain; pushing into one read and inspecting another would only see defaults.
        val multi = provider.filter
        provider.zaodianChanged(multi, filter.zaodianValue)
        provider.rouguangChanged(multi, filter.rouguangValue)
        provider.sesanChanged(multi, filter.sesanValue)
        provider.anjiaoChanged(multi, filter.anjiaoValue)
        provider.sewenChanged(multi, filter.sewenValue)

        val chain = multi.filters
        // The stage order fixes the indices used below: 1 DNoise takes zaodian, 2 SoftLight takes
        // rouguang, 5 Sesan takes sesan, 6 Vignette takes anjiao and 7 WhiteBalance takes sewen.
        assertEquals(listOf(LutFilter::class, DNoiseFilter::class, SoftLightFilter::class, GaussBlurFilter::class,
            GaussBlur2Filter::class, SesanFilter::class, VignetteFilter::class, WhiteBalanceFilter::class),
            chain.map { it::class })
        assertEquals(0.3f, (chain[1] as DNoiseFilter).intensity)
        assertEquals(0.6f, (chain[2] as SoftLightFilter).opacity)
        assertEquals(0.009f, (chain[5] as SesanFilter).intensity)
        assertEquals(0.5f, (chain[6] as VignetteFilter).vignetteScale)
        assertEquals(0.4f, (chain[7] as WhiteBalanceFilter).temperature, 1e-6f)
        // Catalogue filters have their sliders enabled; the Dream preset below reports false.
        assertTrue(provider.seekBarEnable)
        // Snapshots burn the chain in through copy(), which keeps parameter1 only.
        assertEquals(0.6f, ((chain[2] as SoftLightFilter).copy() as SoftLightFilter).opacity)
        assertEquals(0.4f, ((chain[7] as WhiteBalanceFilter).copy() as WhiteBalanceFilter).temperature, 1e-6f)
    }

    @Test
    fun theDreamPresetsApplyTheirOwnFixedSettings() {
        val provider = filterProviderMap.getValue("Dream-90s")
        // A slider value of 0.9 is pushed, yet every stage checked below holds the preset's own
        // value, and none of them is 0.9.
        val chain = provider.filter.also { provider.zaodianChanged(it, 0.9f) }.filters
        assertFalse(provider.seekBarEnable)
        assertEquals(5f, (chain[1] as MengHe2Filter).opacity)
        assertEquals(2, (chain[1] as MengHe2Filter).blurRadius)
        assertEquals(5f, ((chain[1] as MengHe2Filter).copy() as MengHe2Filter).opacity)
        assertEquals(12, (chain[2] as GaussBlurFilter).getBlurRadius())
        assertEquals(12, (chain[3] as GaussBlur2Filter).blurRadius)
        assertEquals(1f, (chain[4] as SharpnessFilter).sharpness) // 8.1 is clamped by CameraView
        assertEquals(0.06f, (chain[5] as DNoiseFilter).intensity)
    }

    @Test
    fun aCopyKeepsTheValueItsParameterSets() {
        val zao = ZaoFilter().apply { parameter1 = 2f }
        // parameter1 set to 2 comes out as brightness 6 on the copy, so copy() reapplies
        // parameter1 through ZaoFilter's own mapping.
        assertEquals(6f, (zao.copy() as ZaoFilter).brightness)
    }

    @Test
    fun everyCatalogueFilterHasAProviderAndEachReadBuildsANewChain() {
        assertTrue(Constant.filterList.all { it.name in filterProviderMap })
        val provider = filterProviderMap.getValue("ditto")
        // Identity comparison: two reads give two different chain objects.
        assertTrue(provider.filter !== provider.filter)
        assertEquals(SharpnessFilter::class, provider.filter.filters[3]::class)
    }
}
