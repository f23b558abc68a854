/*
 * Maps each SeekBar progress change to a HighLightBlurFilter's x, shifted so progress 50 gives 0,
 * logging the raw progress and displaying the stored x.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.HighLightBlurFilter

class HighLightBlurXListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * x is progress / 10 minus 5, so 0 gives -5.0 and 100 gives 5.0; the cast throws on null or
     * another filter type.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as HighLightBlurFilter).x = progress / 10F - 5
        indicator.text = filter.x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
