/*
 * Feeds a ViewPager from a mixed array, where String entries become VideoItem pages built with the
 * current filter and Bitmap or null entries become BitmapItem pages. Each page object owns a root
 * view that the adapter adds and removes itself, and isViewFromObject matches pages by that root.
 */
package com.velnetia.omocam.adapter

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Description ViewPager适配器
 */

class BitmapPagerAdapter(private var dataList: Array<Any?>, private var filter: GPUImageFilter) : PagerAdapter() {

    /**
     * Swaps the pages and the filter the video pages render with; every page is rebuilt, and the
     * bitmaps of the pages replaced are recycled.
     */
    fun setDataList(dataList: Array<Any?>, filter: GPUImageFilter) {
        // Passing the same array again keeps its bitmaps.
        if (dataList !== this.dataList) release()
        this.dataList = dataList
        this.filter = filter
        notifyDataSetChanged()
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so a new filter
     * reaches pages already on screen.
     */
    override fun getItemPosition(item: Any): Int = POSITION_NONE


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return if (dataList[position] is String){
            VideoItem(dataList[position] as String, container, filter).apply {
                container.addView(root)
                show()
            }
        }else{
            BitmapItem(dataList[position] as Bitmap?, container).apply {
                container.addView(root)
                show()
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        if (item is BitmapItem) {
            container.removeView(item.root)
            item.root.tag = null
        }
        if (item is VideoItem) {
            container.removeView(item.root)
            item.root.tag = null
        }
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return when(item){
            is BitmapItem -> view == item.root
            is VideoItem -> view == item.root
            else -> view == item
        }
    }

    fun release(){
        // Only the first entry is checked, so ["clip", bitmap] returns at once while [null,
        // bitmap] recycles the bitmap.
        if (dataList.isEmpty() || (dataList[0] != null && !(dataList[0] is Bitmap))) return
        for (i in dataList.indices) {
            (dataList[i] as? Bitmap)?.recycle()
            // The slots are cleared in place, so the caller's array also stops holding the
            // recycled bitmaps.
            dataList[i] = null
        }
    }
}
