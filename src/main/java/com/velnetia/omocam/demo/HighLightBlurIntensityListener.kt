/*
 * Holds two listeners that each drive one field of a HighLightBlurFilter from a SeekBar and show
 * that field's stored value in a TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.HighLightBlurFilter

class HighLightBlurIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 80 sets highlight_intensity to 0.8; unlike the other listener, this one writes no
     * log line.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        (filter as HighLightBlurFilter).highlight_intensity = progress / 100.0f
        indicator.text = filter.highlight_intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}

/**
 * Sets the filter's blur_intensity; HighLightBlurIntensityListener above sets highlight_intensity.
 */
class HighLightBlurBlurIntensityListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 30 sets blur_intensity to 30/20 = 1.5; the cast throws if filter is null or another
     * type, and once it succeeds filter is smart-cast for the read.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as HighLightBlurFilter).blur_intensity = progress / 20F
        indicator.text = filter.blur_intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
