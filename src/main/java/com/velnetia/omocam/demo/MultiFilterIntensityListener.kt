package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.filters
import com.otaliastudios.cameraview.filters.XTLowFiedNoiseFilter

/**
 * The filter passed in must be a MultiFilter holding at least six filters, with an
 * XTLowFiedNoiseFilter at index 5. Otherwise the cast or index lookup throws.
 */
class MultiFilterIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Intensity is progress divided by 10, so progress 25 gives 2.5.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        // The dark noise filter sits at index 5 of the filter chain
        ((filter as MultiFilter).filters[5] as XTLowFiedNoiseFilter).intensity = progress / 10.0f
        indicator.text = (filter.filters[5] as XTLowFiedNoiseFilter).intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
