/*
 * Maps SeekBar progress onto the y value of a HighLightBlurFilter and displays what the filter
 * holds.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.HighLightBlurFilter

class HighLightBlurYListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Each step adds 0.1, starting from -5.0 at progress 0. So progress 50 gives 0.0 and 75 gives
     * 2.5.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as HighLightBlurFilter).y = progress / 10.0f - 5
        indicator.text = filter.y.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
