package com.velnetia.omocam.demo

import android.view.View
import io.github.tellerel.Utils

// Runnable 类型：显示 Live Photo 提示并缩小 Live Photo 控件。
class LivePhotoShrinkRunnable(private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        // 显示 Live Photo 提示和加载
        mainActivity.livePhotoHint.visibility = View.VISIBLE
        mainActivity.livePhotoLoading.visibility = View.VISIBLE

        // 获取 Live Photo 控件的布局参数
        val layoutParams = mainActivity.livePhoto.layoutParams

        // 缩小控件尺寸
        layoutParams.width -= Utils.dp2px(6f)
        // Each run takes another 6 dp off, so it is not idempotent. This only works when width and
        // height are fixed pixel sizes.
        layoutParams.height -= Utils.dp2px(6f)

        // 应用新的布局参数
        mainActivity.livePhoto.layoutParams = layoutParams
    }
}
