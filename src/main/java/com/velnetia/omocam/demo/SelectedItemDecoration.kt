/*
 * Spaces the strip with one 4 dp step, converted to pixels once when the decoration is built.
 */
package com.velnetia.omocam.demo

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.github.tellerel.Utils

/**
 * Spacing between the thumbnails of the selected strip.
 */
class SelectedItemDecoration : RecyclerView.ItemDecoration() {
    private val space = Utils.dp2px(4f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only position 0 gets a left gap. With every item's right gap, that leaves 4 dp at both
        // ends and 4 dp between items.
        outRect.left = if (parent.getChildAdapterPosition(view) == 0) space else 0
        outRect.right = space
    }
}
