package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHeFilter

/**
 * The filter passed in must be a MengHeFilter, or the cast throws.
 */
class MengHeShadowsListener constructor(filter: Filter, indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    private val indicator: TextView = indicator
    private val filter: Filter = filter

    /**
     * Shadows is progress divided by 1000. For example, progress 500 gives 0.5, and progress 0
     * gives 0.0.
     */
    override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHeFilter).shadows = progress / 1000.0f
        indicator.text = (filter as MengHeFilter).shadows.toString()
    }

    override fun onStartTrackingTouch(p0: SeekBar?) {
    }

    override fun onStopTrackingTouch(p0: SeekBar?) {
    }
}
