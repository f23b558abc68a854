/*
 * Converts a CameraView MultiFilter into a GPUImage filter group by wrapping each child filter in
 * ConvertedFilter, keeping the children in order.
 */
package com.velnetia.omocam.utils

import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.filters
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

object FilterConverter {

    /**
     * From a CameraView MultiFilter to a GPUImageFilterGroup.
     */
    fun convert(filter: MultiFilter): GPUImageFilter {
        val glFilters = ArrayList<GPUImageFilter>()
        filter.filters.forEach {
            if (it is BaseFilter) {
                glFilters.add(ConvertedFilter(it))
            } else {
                // forEach is inline, so this returns from convert itself. One child that isn't a
                // BaseFilter drops every wrapped child and yields a plain GPUImageFilter, which
                // draws the image unchanged.
                return GPUImageFilter()
            }
        }
        return GPUImageFilterGroup(glFilters)
    }
}
