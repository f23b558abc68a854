package com.velnetia.omocam.entity

import com.otaliastudios.cameraview.filter.MultiFilter

/**
 * Change callbacks default to no-ops, so a provider overrides only the sliders it applies to the
 * MultiFilter.
 */
interface FilterProvider {
    fun getFilter(): MultiFilter

    fun getSeekBarEnable() = true

    fun zaodianChanged(multi: MultiFilter, value: Number) {}
    fun sesanChanged(multi: MultiFilter, value: Number) {}
    fun sewenChanged(multi: MultiFilter, value: Number) {}
    fun rouguangChanged(multi: MultiFilter, value: Number) {}
    fun anjiaoChanged(multi: MultiFilter, value: Number) {}
}
