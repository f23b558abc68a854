/*
 * Builds the camera filter chains for each named filter and exposes them through
 * filterProviderMap. Every name in Constant.filterList gets one shared default provider, and four
 * names get their own providers laid over it. A caller reads filter to get a fresh MultiFilter,
 * then passes that same MultiFilter back into the provider's change methods. Those methods reach
 * into it by list position and cast each slot to the filter type placed there, so the build order
 * and the indices must stay in step.
 */
package com.velnetia.omocam.entity

import com.otaliastudios.cameraview.filter.MultiFilter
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
import com.velnetia.omocam.Constant

/**
 * Shared by every name from the list, so it holds no state of its own; all state lives in the
 * MultiFilter passed to each method.
 */
private val defaultFilterProvider = object : FilterProvider {
    // A getter, not a stored value: each read builds a new chain of freshly constructed filters,
    // so changes made to an earlier chain do not carry over.
    override val filter: MultiFilter get() {
        // Slots 0, 3 and 4 (the LUT and both Gaussian blurs) are not adjusted by any method of
        // this provider.
        return MultiFilter(
                LutFilter(),    //lut
                DNoiseFilter(), //燥点
                SoftLightFilter(), //柔光
                GaussBlurFilter(), //高斯模糊
                GaussBlur2Filter(), //高斯模糊二
                SesanFilter(), //色散
                VignetteFilter(), //暗角
                WhiteBalanceFilter() //色温
        )
    }

    // Converts whatever Number the caller passes with toFloat, so an Int 40 becomes 40.0f; no
    // range check is done here, so the caller decides the scale.
    override fun zaodianChanged(multi: MultiFilter, value: Number) {
        (multi.filters[1] as DNoiseFilter).intensity = value.toFloat()
    }

    // Slot 2 must remain the SoftLightFilter; reordering the list in filter would make this cast
    // throw ClassCastException.
    override fun rouguangChanged(multi: MultiFilter, value: Number) {
        (multi.filters[2] as SoftLightFilter).opacity = value.toFloat()
    }

    // Index 5, not 3: the two Gaussian blurs sit in slots 3 and 4 between the soft light filter
    // and this one.
    override fun sesanChanged(multi: MultiFilter, value: Number) {
        (multi.filters[5] as SesanFilter).intensity = value.toFloat()
    }

    override fun anjiaoChanged(multi: MultiFilter, value: Number) {
        (multi.filters[6] as VignetteFilter).setVignetteScale(value.toFloat())
    }

    // Index 7 is the last slot, so a MultiFilter from another provider, which has at most six
    // filters, throws IndexOutOfBoundsException here.
    override fun sewenChanged(multi: MultiFilter, value: Number) {
        (multi.filters[7] as WhiteBalanceFilter).setTemperature(value.toFloat())
    }

}


/**
 * plus returns a new map in which entries of the second map replace any with the same key, so
 * these four names use their own providers even if Constant.filterList also lists them.
 */
val filterProviderMap: Map<String, FilterProvider> = Constant.filterList
        .map { it.name to defaultFilterProvider }.toMap().plus(
                mapOf(
                        "ditto" to object : FilterProvider {
                            // The value passed to zaodianChanged below is never read, and the seek
                            // bar is turned off to match.
                            override val seekBarEnable: Boolean = false

                            // Five filters; slot 0, the LUT, is not adjusted by this provider.
                            override val filter: MultiFilter get() {
                                return MultiFilter(
                                        LutFilter(),    //lut
                                        GaussBlurFilter(), //高斯模糊
                                        GaussBlur2Filter(), //高斯模糊二
                                        SharpnessFilter(), //锐化
                                        DNoiseFilter(), //燥点
                                )
                            }

                            // Positions 1 to 4 must match the order in filter above. Each call
                            // applies the same constants, so calling it again changes nothing.
                            override fun zaodianChanged(multi: MultiFilter, value: Number) {
                                (multi.filters[1] as GaussBlurFilter).setBlurRadius(12)
                                (multi.filters[2] as GaussBlur2Filter).blurRadius = 12
                                (multi.filters[3] as SharpnessFilter).setSharpness(8.1f)
                                (multi.filters[4] as DNoiseFilter).intensity = 0.06f
                            }
                        },
                        "Dream-00s" to object : FilterProvider {
                            override val seekBarEnable: Boolean = false

                            override val filter: MultiFilter get() {
                                // Same as ditto with MengHe2Filter inserted at slot 1, which
                                // shifts every later filter one position to the right.
                                return MultiFilter(
                                        LutFilter(),    //lut
                                        MengHe2Filter(), //梦核二
                                        GaussBlurFilter(), //高斯模糊
                                        GaussBlur2Filter(), //高斯模糊二
                                        SharpnessFilter(), //锐化
                                        DNoiseFilter(), //燥点
                                )
                            }

                            // Ignores value, sets two properties on the one MengHe2Filter, then
                            // writes the same blur, sharpness and noise constants as ditto, each
                            // one index later.
                            override fun zaodianChanged(multi: MultiFilter, value: Number) {
                                (multi.filters[1] as MengHe2Filter).opacity = 5f
                                (multi.filters[1] as MengHe2Filter).blurRadius = 2
                                (multi.filters[2] as GaussBlurFilter).setBlurRadius(12)
                                (multi.filters[3] as GaussBlur2Filter).blurRadius = 12
                                (multi.filters[4] as SharpnessFilter).setSharpness(8.1f)
                                (multi.filters[5] as DNoiseFilter).intensity = 0.06f
                            }
                        },
                        "Dream-90s" to object : FilterProvider {
                            override val seekBarEnable: Boolean = false

                            // Identical chain to Dream-00s; the three Dream entries differ only by
                            // key.
                            override val filter: MultiFilter get() {
                                return MultiFilter(
                                        LutFilter(),    //lut
                                        MengHe2Filter(), //梦核二
                                        GaussBlurFilter(), //高斯模糊
                                        GaussBlur2Filter(), //高斯模糊二
                                        SharpnessFilter(), //锐化
                                        DNoiseFilter(), //燥点
                                )
                            }

                            override fun zaodianChanged(multi: MultiFilter, value: Number) {
                                (multi.filters[1] as MengHe2Filter).opacity = 5f
                                (multi.filters[1] as MengHe2Filter).blurRadius = 2
                                (multi.filters[2] as GaussBlurFilter).setBlurRadius(12)
                                (multi.filters[3] as GaussBlur2Filter).blurRadius = 12
                                (multi.filters[4] as SharpnessFilter).setSharpness(8.1f)
                                (multi.filters[5] as DNoiseFilter).intensity = 0.06f
                            }
                        },
                        "Dream-98s" to object : FilterProvider {
                            override val seekBarEnable: Boolean = false

                            override val filter: MultiFilter get() {
                                return MultiFilter(
                                        LutFilter(),    //lut
                                        MengHe2Filter(), //梦核二
                                        GaussBlurFilter(), //高斯模糊
                                        GaussBlur2Filter(), //高斯模糊二
                                        SharpnessFilter(), //锐化
                                        DNoiseFilter(), //燥点
                                )
                            }

                            // Same constants as the other Dream providers; each copy is separate,
                            // so a change to one must be repeated in the others to keep them
                            // alike.
                            override fun zaodianChanged(multi: MultiFilter, value: Number) {
                                (multi.filters[1] as MengHe2Filter).opacity = 5f
                                (multi.filters[1] as MengHe2Filter).blurRadius = 2
                                (multi.filters[2] as GaussBlurFilter).setBlurRadius(12)
                                (multi.filters[3] as GaussBlur2Filter).blurRadius = 12
                                (multi.filters[4] as SharpnessFilter).setSharpness(8.1f)
                                (multi.filters[5] as DNoiseFilter).intensity = 0.06f
                            }
                        },
                )
        )

