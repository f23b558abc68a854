/*
 * Wraps one bitmap in an inflated page view for the pager.
 */
package com.velnetia.omocam.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velnetia.omocam.R

class BitmapItem(val bitmap: Bitmap?, container: ViewGroup) {
    val root: View = LayoutInflater.from(container.context).inflate(R.layout.album_bitmap_item, container, false)
    fun show() {
        // A null bitmap leaves the page as the layout defines it.
        if (bitmap == null) return
        root.findViewById<ImageView>(R.id.album_item_bitmap).setImageBitmap(bitmap)
    }
}
