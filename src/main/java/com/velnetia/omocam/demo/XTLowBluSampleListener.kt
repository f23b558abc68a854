/*
 * Sets an XTLowBluFilter's u_Sample to one tenth of each SeekBar progress, logs the raw progress
 * and displays the resulting u_Sample in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBluFilter

class XTLowBluSampleListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Fires for progress set from code too, as fromUser is ignored; progress 7 gives 0.7, and the
     * cast throws on null or other filter types.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowBluFilter).u_Sample = progress / 10F
        indicator.text = filter.u_Sample.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
