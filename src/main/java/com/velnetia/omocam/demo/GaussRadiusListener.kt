/*
 * Drives a GaussFilter's pixel radius from a SeekBar and shows the filter's sigma rather than the
 * radius itself.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.GaussFilter

class GaussRadiusListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 150 passes a radius of 1.5. Division is in Float, so small steps such as 0.01 are
     * kept.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as GaussFilter).setPixelRadius(progress / 100.0f)
        // The label shows sigma read from the filter after setPixelRadius, so it displays whatever
        // value the filter holds once the radius is set.
        indicator.text = filter.sigma.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
