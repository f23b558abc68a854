/*
 * Maps SeekBar progress onto the x value of an XTLowFiedNoiseFilter, with an offset of -5, and
 * shows the stored x.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowFiedNoiseFilter

/**
 * The filter passed in must be an XTLowFiedNoiseFilter.
 */
class XTCCDXListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 0 gives -5.0, 50 gives 0.0 and 80 gives 3.0, in steps of 0.1. The label reads x
     * back from the filter.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowFiedNoiseFilter).x = progress / 10.0f - 5
        indicator.text = filter.x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
