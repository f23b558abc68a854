/*
 * Sets x on an XTLowBluFilter from SeekBar progress and mirrors the value in a TextView. filter
 * must be a non-null XTLowBluFilter, or the cast in onProgressChanged throws.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBluFilter

class Seek5LowBluXListener(private val filter: Filter?,
                           private val indicator: TextView)
    : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress is divided by 20f, a coarser step than the hundredths used in several other
     * listeners: 10 gives 0.5 and 100 gives 5.0.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowBluFilter).x = progress / 20f
        indicator.text = filter.x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
