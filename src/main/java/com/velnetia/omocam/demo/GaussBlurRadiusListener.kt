/*
 * Drives the blur radius of two child filters inside a MultiFilter from one SeekBar, keeping both
 * at the same value and labelling with the first.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.filters
import com.otaliastudios.cameraview.filters.GaussBlur2Filter
import com.otaliastudios.cameraview.filters.GaussBlurFilter

class GaussBlurRadiusListener(private val filter: Filter,
                              private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Requires filters[2] to be a GaussBlurFilter and filters[3] a GaussBlur2Filter; raw progress
     * is the radius, unscaled, so 7 sets both to 7, and the first cast smart-casts filter to
     * MultiFilter for the later lines.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (
                (filter as MultiFilter).filters[2] as GaussBlurFilter
                ).setBlurRadius(progress)
        (
                filter.filters[3] as GaussBlur2Filter
                ).blurRadius = progress
        indicator.text =
        (filter.filters[2] as GaussBlurFilter).getBlurRadius().toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
