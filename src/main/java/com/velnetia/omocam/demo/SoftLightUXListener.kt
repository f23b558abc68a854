/*
 * Maps SeekBar progress into the u_x value of a SoftLightFilter, in hundredths, and shows the
 * stored value.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter

class SoftLightUXListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Float division by 100 means progress 0 gives 0.0, 100 gives 1.0 and 37 gives 0.37. fromUser
     * is not checked, so changes made from code also apply.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SoftLightFilter).u_x = progress / 100.0f
        indicator.text = filter.u_x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
