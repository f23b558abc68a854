/*
 * Sets MainActivity.cameraRecordTv to the time string fixed at construction, each time it runs.
 */
package com.velnetia.omocam.demo

// Runnable 类型：用于更新相机录制时间的显示。
class CameraRecordTimeRunnable(private val mainActivity: MainActivity, private val timeStr: String) : Runnable {
    override fun run() {
        // 更新相机录制时间文本
        mainActivity.cameraRecordTv.text = timeStr
    }
}
