/*
 * Contract for a filter that supplies a CameraView MultiFilter chain and reacts to slider changes.
 */
package com.velnetia.omocam.entity

import com.otaliastudios.cameraview.filter.MultiFilter

interface FilterProvider {
    /** Builds a new chain on every read. */
    val filter: MultiFilter

    val seekBarEnable: Boolean get() = true

    /**
     * Hooks default to no-ops; implementers adjust the passed chain in place.
     */
    fun zaodianChanged(multi: MultiFilter, value: Number) {}
    fun sesanChanged(multi: MultiFilter, value: Number) {}
    fun sewenChanged(multi: MultiFilter, value: Number) {}
    fun rouguangChanged(multi: MultiFilter, value: Number) {}
    fun anjiaoChanged(multi: MultiFilter, value: Number) {}
}
