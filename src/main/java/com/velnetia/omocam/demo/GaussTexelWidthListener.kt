/*
 * Maps SeekBar progress onto a GaussFilter's texelWidth and echoes the stored value into a
 * TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.GaussFilter

class GaussTexelWidthListener(private val filter: Filter,
                              private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 100 gives 100/50000 = 0.002; the float literal avoids integer division, which would
     * make every value below 50000 zero.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as GaussFilter).texelWidth = progress / 50000.0f
        indicator.text = filter.texelWidth.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
