/*
 * Maps each SeekBar progress to an XTLowBluFilter's u_Sample in tenths, logging the raw progress
 * and showing the stored u_Sample in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBluFilter

class XTLowBluSampleAltListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 30 gives u_Sample 3.0; a null or non-XTLowBluFilter filter makes the cast throw.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowBluFilter).u_Sample = progress / 10F
        indicator.text = filter.u_Sample.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
