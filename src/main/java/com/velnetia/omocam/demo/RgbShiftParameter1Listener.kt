/*
 * Maps SeekBar progress onto a SesanFilter's parameter1 and labels it with the value the filter
 * holds afterwards.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SesanFilter

/**
 * Requires an SesanFilter.
 */
class RgbShiftParameter1Listener(private val filter: Filter,
                                 private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * The +1 offset makes progress 0 give 1.0 rather than 0, and 50 give 1.5; no upper bound is
     * applied here.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SesanFilter).parameter1 = progress / 100.0f + 1
        indicator.text = filter.parameter1.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
