/*
 * Drives a MengHe2Filter's exposure from a SeekBar, negating and scaling progress, and shows the
 * stored result.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

/**
 * The filter passed in must be a MengHe2Filter.
 */
class MengHeExposureListener2(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * The parentheses change nothing: progress 20 becomes -20 / 100.0 = -0.2, so higher progress
     * lowers exposure.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).exposure = (-progress / 100.0f)
        indicator.text = filter.exposure.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Touch start and stop do nothing. Every progress step, including one set from code, goes
     * straight to the filter.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
