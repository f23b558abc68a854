package com.velnetia.omocam.utils

import com.otaliastudios.cameraview.CameraLogger

/**
 * CameraView's log lines onto Logger: levels 0..3 are verbose, info, warning and error.
 */
object CameraLoggerProxy : CameraLogger.Logger {
    override fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        when (level) {
            CameraLogger.LEVEL_VERBOSE -> Logger.v(tag, message, throwable)
            CameraLogger.LEVEL_INFO -> Logger.i(tag, message, throwable)
            CameraLogger.LEVEL_WARNING -> Logger.w(tag, message, throwable)
            else -> Logger.e(tag, message, throwable)
        }
    }
}
