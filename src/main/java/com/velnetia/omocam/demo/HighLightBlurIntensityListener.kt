package com.velnetia.omocam.demo

import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.HighLightBlurFilter

/**
 * Requires a HighLightBlurFilter.
 */
class HighLightBlurIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Unlike most of these listeners this one logs nothing. Progress 40 gives highlight_intensity
     * 0.4.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        (filter as HighLightBlurFilter).highlight_intensity = progress / 100.0f
        indicator.text = filter.highlight_intensity.toString()
    }

    override fun onStartTrackingTouch(p0: SeekBar?) {}
    override fun onStopTrackingTouch(p0: SeekBar?) {}
}
