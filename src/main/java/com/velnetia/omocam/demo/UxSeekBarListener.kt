/*
 * Sends a SeekBar's progress to a MengHe2Filter's u_x, scaled to hundredths, and shows the stored
 * value in a TextView. Only progress changes do anything.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class UxSeekBarListener(private val filter: Filter, private val indicator: TextView) :
    SeekBar.OnSeekBarChangeListener {
    /**
     * Scales progress by 1/100, so progress 50 sets u_x to 0.5; throws ClassCastException unless
     * filter is a MengHe2Filter.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).u_x = progress / 100f
        // Reads u_x back from the filter, so the label shows the float the filter holds, for
        // example 0.5.
        indicator.text = filter.u_x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }
}
