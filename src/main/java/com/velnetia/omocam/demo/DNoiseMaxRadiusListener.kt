/*
 * Feeds SeekBar progress, unscaled, into a DNoiseFilter's u_maxRadius and shows the resulting
 * value.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.DNoiseFilter

class DNoiseMaxRadiusListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress is only converted to Float, so 12 becomes 12.0. The text view reads the value back
     * from the filter instead of printing progress.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as DNoiseFilter).u_maxRadius = progress.toFloat()
        indicator.text = filter.u_maxRadius.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Nothing happens on touch start or stop, so the filter updates on every progress step while
     * dragging.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
