/*
 * Converts each SeekBar progress into a MengHe2Filter's shadows value, logging the raw progress
 * and displaying the stored shadows value in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class MengHeShadowsListener(private val filter: Filter?, private val indicator: TextView) :
    SeekBar.OnSeekBarChangeListener {

    /**
     * Shadows is progress in thousandths, so 250 gives 0.25; a null or non-MengHe2Filter filter
     * makes the cast throw.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Logs the integer progress before it is scaled to thousandths.
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).shadows = progress / 1000F
        // The earlier cast smart-casts filter, so shadows is read back without casting again.
        indicator.text = filter.shadows.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
