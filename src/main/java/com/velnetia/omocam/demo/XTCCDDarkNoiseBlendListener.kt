/*
 * Copies each SeekBar progress unchanged into an XTLowFiedNoiseFilter's blendMode, logs the raw
 * progress and displays the blend mode the filter then holds.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowFiedNoiseFilter

/**
 * The filter must be an XTLowFiedNoiseFilter; null or any other type makes the cast throw.
 */
class XTCCDDarkNoiseBlendListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Applies on every progress change, including ones made from code, since fromUser is not
     * checked.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowFiedNoiseFilter).blendMode = progress
        // Reads through the smart-cast filter, so no second cast is needed.
        indicator.text = filter.blendMode.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
