/*
 * Feeds SeekBar progress into u_y of an XTLowFiedNoiseFilter and shows the stored value in a
 * TextView. Its onProgressChanged body matches Seek5DarkNoiseUyListener, and its touch start and
 * stop callbacks do nothing.
 */
package com.velnetia.omocam.demo

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowFiedNoiseFilter

/**
 * filter must be a non-null XTLowFiedNoiseFilter; null or any other type throws on the cast.
 */
class Seek5DarkNoiseUyAltListener(private val filter: Filter?,
                              private val indicator: TextView)
    : SeekBar.OnSeekBarChangeListener {

    /**
     * Division by 100f keeps the fraction, so progress 45 yields 0.45. It also runs for
     * programmatic progress changes, because fromUser is never checked.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Log.d("woggle", "onProgressChanged: $progress")
        (filter as XTLowFiedNoiseFilter).u_y = progress / 100f
        indicator.text = filter.u_y.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
