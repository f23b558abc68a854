/*
 * Converts SeekBar progress into a MengHe2Filter highlights value and echoes the filter's reading
 * into a TextView label.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

/**
 * Same mapping as MengHeHighlightsListener, applied to whichever MengHe2Filter this instance was
 * given.
 */
class MengHeHighlightsSecondListener(private val filter: Filter,
                                     private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 1000 sets 1.0 and 75 sets 0.075; the label shows what the filter returns after the
     * write rather than the computed number.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).highlights = progress / 1000.0f
        indicator.text = filter.highlights.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
