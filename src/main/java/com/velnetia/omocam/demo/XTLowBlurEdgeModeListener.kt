/*
 * Passes each SeekBar progress unchanged to an XTLowBlurHFilter's edgeMode, logs the raw progress
 * and shows the edge mode the filter then holds.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBlurHFilter

class XTLowBlurEdgeModeListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * No scaling is applied, so the SeekBar's range is the range of edgeMode values sent; a null
     * or other filter type makes the cast throw.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowBlurHFilter).edgeMode = progress
        indicator.text = filter.edgeMode.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
