/*
 * Drives the sharpness of one filter inside a MultiFilter chain from a SeekBar, at one tenth of
 * the progress, and shows the stored sharpness in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.filters
import com.otaliastudios.cameraview.filters.SharpnessFilter

class SharpnessListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * filter must be a MultiFilter whose index-4 entry is a SharpnessFilter, otherwise a cast or
     * the lookup throws; progress 15 gives sharpness 1.5.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        // The sharpness filter sits at index 4 of the multi filter chain
        (((filter as MultiFilter).filters[4]) as SharpnessFilter).sharpness = progress / 10F
        // filter is already smart-cast to MultiFilter here, but the entry must be cast again to
        // read sharpness.
        indicator.text = (filter.filters[4] as SharpnessFilter).sharpness.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
