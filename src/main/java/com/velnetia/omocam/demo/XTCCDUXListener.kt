/*
 * Sets the u_x value of an XTLowFiedNoiseFilter from SeekBar progress, scaled to hundredths, and
 * shows the value the filter holds.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowFiedNoiseFilter

/**
 * The filter passed in must be an XTLowFiedNoiseFilter, or the cast throws.
 */
class XTCCDUXListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 45 gives 45 / 100.0 = 0.45, and each step changes u_x by 0.01.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowFiedNoiseFilter).u_x = progress / 100.0f
        indicator.text = filter.u_x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Nothing is done on touch start or stop, so the filter already holds the last value when
     * dragging ends.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
