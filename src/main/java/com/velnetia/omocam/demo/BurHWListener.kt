/*
 * Turns SeekBar progress into the w value of a BurHFilter and shows the stored value in a text
 * view.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.BurHFilter

class BurHWListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 0 gives -2.0 and each step adds 0.05, so 40 gives 0.0. The cast throws unless the
     * filter is a BurHFilter.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as BurHFilter).w = progress / 20.0f - 2.0f
        indicator.text = filter.w.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
