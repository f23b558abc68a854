package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class MengHeBlendModeAltListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * blendMode receives the raw progress, and the label shows what the filter then reports; a
     * non-MengHe2Filter makes the cast throw.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).blendMode = progress
        indicator.text = filter.blendMode.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
