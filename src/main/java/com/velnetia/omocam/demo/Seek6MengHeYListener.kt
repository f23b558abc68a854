/*
 * Drives y of a MengHe2Filter from a SeekBar with an offset so that the value can go negative, and
 * shows it in a TextView. filter must be a non-null MengHe2Filter, or the cast throws.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.MengHe2Filter

class Seek6MengHeYListener(private val filter: Filter?,
                                  private val indicator: TextView)
    : SeekBar.OnSeekBarChangeListener {

    /**
     * Progress is scaled to tenths and shifted down by 5: 0 gives -5.0, 50 gives 0.0 and 100 gives
     * 5.0.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as MengHe2Filter).y = progress / 10f - 5
        indicator.text = filter.y.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
