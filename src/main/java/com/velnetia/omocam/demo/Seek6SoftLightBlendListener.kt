/*
 * Sets blendMode on a SoftLightFilter from SeekBar progress and displays it in a TextView. filter
 * must be a non-null SoftLightFilter, or the cast throws.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter

class Seek6SoftLightBlendListener(private val filter: Filter?,
                                private val indicator: TextView)
    : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress goes in unscaled as an Int, so progress 3 sets blendMode to 3 and the label shows
     * "3". No bounds are checked here.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SoftLightFilter).blendMode = progress
        indicator.text = filter.blendMode.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
