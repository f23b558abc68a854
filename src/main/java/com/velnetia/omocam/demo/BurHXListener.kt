/*
 * Maps SeekBar progress onto a BurHFilter's x and shows the value read back from the filter.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.BurHFilter

class BurHXListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Float division keeps fractions, so progress 15 sets x to 1.5; a filter of any other type
     * throws at the cast.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as BurHFilter).x = progress / 10.0f
        indicator.text = filter.x.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
