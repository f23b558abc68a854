/*
 * Sets blurRadius on the MengHe2Filter at index 1 of a MultiFilter from a SeekBar and shows it in
 * a TextView. filter must be a non-null MultiFilter whose second entry is a MengHe2Filter, or a
 * cast or the index lookup throws.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.filters
import com.otaliastudios.cameraview.filters.MengHe2Filter

class Seek5MultiBlurListener(private val filter: Filter?,
                             private val indicator: TextView)
    : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress is stored unscaled as an Int, so progress 12 sets blurRadius to 12. The entry is
     * cast again on read, because only filter itself is smart-cast.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        ((filter as MultiFilter).filters[1] as MengHe2Filter).blurRadius = progress
        indicator.text = (filter.filters[1] as MengHe2Filter).blurRadius.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
