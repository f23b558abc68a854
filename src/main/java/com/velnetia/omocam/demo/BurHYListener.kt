/*
 * Maps each SeekBar progress change to a BurHFilter's y value at one tenth of the progress,
 * logging the raw progress and showing the stored y in the TextView.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.BurHFilter

class BurHYListener(private val filter: Filter?, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * fromUser is ignored, so progress set from code is applied too; progress 25 gives y 2.5.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as BurHFilter).y = progress / 10F
        indicator.text = filter.y.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

}
