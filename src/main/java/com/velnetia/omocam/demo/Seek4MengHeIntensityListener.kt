/*
 * Writes SeekBar progress into the intensity of a MengHe2Filter and echoes the result in a
 * TextView. A null filter, or one of another type, makes the cast throw when progress first
 * changes.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class Seek4MengHeIntensityListener(private val filter: Filter?,
                                   private val indicator: TextView)
    : SeekBar.OnSeekBarChangeListener {

    /**
     * Scales to tenths: progress 7 sets intensity to 0.7 and the label shows "0.7". The touch
     * callbacks below are empty, so only progress events change the filter.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).intensity = progress / 10f
        indicator.text = filter.intensity.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
