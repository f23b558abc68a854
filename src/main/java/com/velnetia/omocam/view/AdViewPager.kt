package com.velnetia.omocam.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The pager of the ad dialog (dialog_ad). A plain ViewPager: it accepts an offscreen limit of 0
 * (clamped to 1), which ViewPager2 refuses.
 */
class AdViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
