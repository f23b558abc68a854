package com.velnetia.omocam.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The layout manager of the pay screen's filter carousel. The looping itself comes from the
 * adapter, which reports Int.MAX_VALUE items and wraps its index.
 */
class LoopingLayoutManager(context: Context) : LinearLayoutManager(context)
