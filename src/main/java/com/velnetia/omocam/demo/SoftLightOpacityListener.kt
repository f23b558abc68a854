/*
 * Maps each SeekBar progress to a SoftLightFilter's opacity in hundredths, logging the raw
 * progress and showing the stored opacity in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter

class SoftLightOpacityListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 75 gives opacity 0.75; a null or non-SoftLightFilter filter makes the cast throw.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SoftLightFilter).opacity = progress / 100F
        indicator.text = filter.opacity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
