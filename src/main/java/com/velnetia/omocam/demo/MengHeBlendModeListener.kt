/*
 * Writes each SeekBar progress straight into a MengHe2Filter's blendMode, logs the raw progress
 * and shows the blend mode the filter holds afterwards in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class MengHeBlendModeListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress is written to blendMode unchanged; the filter must be a MengHe2Filter, otherwise the
     * cast throws.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).blendMode = progress
        // The cast above smart-casts filter, so blendMode is read back without a second cast and
        // the label shows what the property reports after assignment.
        indicator.text = filter.blendMode.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
