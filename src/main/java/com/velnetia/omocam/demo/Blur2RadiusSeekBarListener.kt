/*
 * Sends a SeekBar's progress to a MengHe2Filter as its blur radius and shows the value in a
 * TextView. Touch start and stop do nothing.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class Blur2RadiusSeekBarListener(private val filter: Filter, private val indicator: TextView) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).blurRadius = progress
        // Reads the value back from the filter, so the label shows what the filter stored.
        indicator.text = filter.blurRadius.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }
}
