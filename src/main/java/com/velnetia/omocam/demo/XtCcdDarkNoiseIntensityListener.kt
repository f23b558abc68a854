/*
 * Maps SeekBar progress onto an XTLowFiedNoiseFilter's intensity and shows the value the filter
 * reports back.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowFiedNoiseFilter

/**
 * Requires an XTLowFiedNoiseFilter.
 */
class XtCcdDarkNoiseIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 25 sets intensity 2.5; the successful cast smart-casts filter, so the next line
     * reads intensity without casting again.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowFiedNoiseFilter).intensity = progress / 10.0f
        indicator.text = filter.intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
