/*
 * Maps SeekBar progress onto a MengHe2Filter's highlights and shows the value read back from the
 * filter.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

/**
 * Requires a MengHe2Filter.
 */
class MengHeHighlightsListener(private val filter: Filter,
                               private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 250 sets highlights to 0.25; updates arrive on every change, whether from touch or
     * code, since fromUser is ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).highlights = progress / 1000.0f
        indicator.text = filter.highlights.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
