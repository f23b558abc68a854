package com.velnetia.omocam.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The layout manager of the horizontal filter and effect lists.
 */
class ScrollLayoutManager(context: Context) : LinearLayoutManager(context)
