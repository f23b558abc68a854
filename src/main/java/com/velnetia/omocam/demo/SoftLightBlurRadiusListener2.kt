/*
 * Sets a SoftLightFilter's blurRadius from SeekBar progress one to one and displays the stored
 * radius.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.SoftLightFilter

class SoftLightBlurRadiusListener2(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as SoftLightFilter).blurRadius = progress
        // The text comes from the filter after assignment, so the label matches what the filter
        // holds; for example, progress 3 shows 3.
        indicator.text = filter.blurRadius.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
