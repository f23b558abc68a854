/*
 * Drives the u_ExpandFlag value of an XTLowBluFilter from SeekBar progress divided by 20 and shows
 * the stored value.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBluFilter

class XTLowBluExpandListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * The value is a Float, not a boolean: progress 10 gives 0.5, and only multiples of 20 give
     * whole numbers.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowBluFilter).u_ExpandFlag = progress / 20.0f
        indicator.text = filter.u_ExpandFlag.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Touch start and stop are ignored, so each progress callback updates the filter at once.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
