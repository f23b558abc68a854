/*
 * Copies SeekBar progress straight into a SoftLightFilter's integer blurRadius and shows the
 * stored radius.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter

class SoftLightBlurListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * There is no scaling, so progress 8 sets blurRadius to 8. The cast fails for any filter other
     * than a SoftLightFilter.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SoftLightFilter).blurRadius = progress
        indicator.text = filter.blurRadius.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
