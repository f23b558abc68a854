/*
 * Maps SeekBar progress onto an XTLowBlurHFilter's maxRadius one-to-one and shows the stored value
 * in a TextView.
 */
package com.velnetia.omocam.demo

import android.widget.SeekBar
import android.widget.TextView

import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.filters.XTLowBlurHFilter

class XtLowBlurHMaxRadiusListener(private val filter: Filter, private val indicator: TextView) : SeekBar.OnSeekBarChangeListener {

    /**
     * Multiplying by 1.0f only converts Int to Float, so progress 12 sets 12.0.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        (filter as XTLowBlurHFilter).maxRadius = progress * 1.0f
        indicator.text = filter.maxRadius.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
