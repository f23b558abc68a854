/*
 * Converts SeekBar progress into a GaussFilter intensity and labels it with the value the filter
 * returns.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.GaussFilter

/**
 * Same mapping as GaussHvIntensityListener, applied to its own GaussFilter.
 */
class GaussHvSecondIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 30000 sets 0.1; because the scale matches GaussHvIntensityListener, two bars at the
     * same position give their two filters equal intensity.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as GaussFilter).setintensity(progress / 300000.0f)
        indicator.text = filter.getintensity().toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
