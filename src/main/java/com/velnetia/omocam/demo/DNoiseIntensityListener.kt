/*
 * Maps SeekBar progress onto a DNoiseFilter's intensity and displays the value the filter then
 * reports.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.DNoiseFilter

class DNoiseIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Each step is a thousandth, so progress 500 sets intensity 0.5; the successful cast
     * smart-casts filter for the read below.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as DNoiseFilter).intensity = progress / 1000.0f
        indicator.text = filter.intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
