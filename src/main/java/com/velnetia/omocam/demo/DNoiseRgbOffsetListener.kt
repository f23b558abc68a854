/*
 * Turns SeekBar progress into the rgbOffset of a DNoiseFilter, in hundredths, and displays the
 * stored offset.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.DNoiseFilter

class DNoiseRgbOffsetListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Float division by 100 gives steps of 0.01, so progress 25 sets 0.25. The cast throws
     * ClassCastException for any other filter type.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as DNoiseFilter).rgbOffset = progress / 100.0f
        indicator.text = filter.rgbOffset.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
