package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHeFilter

/**
 * Same mapping as MengHeHighlightsListener, applied to whichever MengHeFilter this instance was
 * given.
 */
class MengHeHighlightsSecondListener(private val filter: Filter,
                                     private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 1000 gives highlights 1.0, and progress 0 gives 0.0.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHeFilter).highlights = progress / 1000.0f
        indicator.text = filter.highlights.toString()
    }

    override fun onStartTrackingTouch(p0: SeekBar?) {}
    override fun onStopTrackingTouch(p0: SeekBar?) {}
}
