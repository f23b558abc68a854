/*
 * Passes the album library's debug and error logs to Logger, using the tag "Album" when the tag is
 * null and an empty message when the message is null.
 */
package com.velnetia.omocam.utils

import io.github.tellerel.interfaces.AlbumLogger

object AlbumLoggerProxy: AlbumLogger {
    override fun d(tag: String?, message: String?) {
        Logger.d(tag ?: "Album", message ?: "")
    }

    override fun e(tag: String?, e: Throwable?) {
        Logger.e(tag ?: "Album", "", e)
    }

}
