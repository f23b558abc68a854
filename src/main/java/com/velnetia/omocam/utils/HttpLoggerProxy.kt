/*
 * Sends OkHttp's log lines to Logger at info level, and masks lines starting with "Authorization:"
 * (case-sensitive).
 */
package com.velnetia.omocam.utils

import okhttp3.logging.HttpLoggingInterceptor

object HttpLoggerProxy: HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        if (message.startsWith("Authorization:")) {
            Logger.i("OkHttp", "Authorization: HIDDEN");
        } else {
            Logger.i("OkHttp", message)
        }
    }
}
