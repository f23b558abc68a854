/*
 * Maps SeekBar progress onto a GaussFilter's intensity through its setter and shows the getter's
 * value in a TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.GaussFilter

/**
 * Requires a GaussFilter.
 */
class GaussHvIntensityListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * The scale is very fine: progress 3000 gives 3000/300000 = 0.01; fromUser is not checked.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as GaussFilter).setintensity(progress / 300000.0f)
        indicator.text = filter.getintensity().toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
