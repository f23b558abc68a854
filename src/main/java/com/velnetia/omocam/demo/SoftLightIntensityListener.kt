/*
 * Maps SeekBar progress onto a SoftLightFilter's intensity and echoes the stored value into a
 * TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter

class SoftLightIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Tenths: progress 25 sets intensity 2.5; a filter of another type throws ClassCastException
     * at the cast.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SoftLightFilter).intensity = progress / 10.0f
        indicator.text = filter.intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
