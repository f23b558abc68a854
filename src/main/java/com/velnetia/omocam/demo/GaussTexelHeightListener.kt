/*
 * Maps each SeekBar progress change to a GaussFilter's texelHeight at the progress divided by
 * 50000, logging the raw progress and showing the stored value in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.GaussFilter

class GaussTexelHeightListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * A null or non-GaussFilter filter makes the cast throw; progress 100 gives texelHeight 0.002.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as GaussFilter).texelHeight = progress / 50000F
        indicator.text = filter.texelHeight.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
