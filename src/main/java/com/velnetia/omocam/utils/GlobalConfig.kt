/*
 * Holds the application context for the whole process and deletes its cache directories in the
 * background.
 */
package com.velnetia.omocam.utils

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GlobalConfig {

    /**
     * setAppContext must be called first, or reading this, including inside clearCacheFiles,
     * throws.
     */
    lateinit var appContext: Context

    fun setAppContext(context: Application) {
        appContext = context
    }

    fun clearCacheFiles() {
        // Runs in the background on the IO dispatcher; the Job isn't kept, so callers can't wait
        // for the deletion to finish.
        CoroutineScope(Dispatchers.IO).launch {
            appContext.cacheDir.deleteRecursively()
            appContext.externalCacheDir?.deleteRecursively()
        }
    }
}
