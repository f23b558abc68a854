/*
 * Sets the u_Angle value of an XTLowBluFilter from SeekBar progress in steps of 0.05 and displays
 * the stored angle.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBluFilter

class XTLowBluAngleListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress 20 gives 1.0 and 30 gives 1.5. There is no offset, so progress 0 gives 0.0.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowBluFilter).u_Angle = progress / 20.0f
        indicator.text = filter.u_Angle.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
