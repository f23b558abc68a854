/*
 * Mirrors each log call to Android's Log and to an in-memory list of text lines, so recent output
 * can be read back inside the app. Each level method first appends timestamped lines through
 * addLog, then calls the matching Log overload, passing the throwable only when one was given. The
 * list keeps at most the newest 5000 lines.
 */
package com.velnetia.omocam.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    /**
     * Trimming replaces this list with a new one, so readers should fetch it again rather than
     * hold an older reference.
     */
    var logcat = mutableListOf<String>()
    private const val MAX_LOG_SIZE = 5000

    fun v(tag: String, message: String, tr: Throwable? = null) {
        addLog(tag, "[V]", message, tr)
        if (tr != null)
            Log.v(tag, message, tr)
        else
            Log.v(tag, message)
    }

    fun d(tag: String, message: String, tr: Throwable? = null) {
        addLog(tag, "[D]", message, tr)
        if (tr != null)
            Log.d(tag, message, tr)
        else
            Log.d(tag, message)
    }

    fun i(tag: String, message: String, tr: Throwable? = null) {
        addLog(tag, "[I]", message, tr)
        if (tr != null)
            Log.i(tag, message, tr)
        else
            Log.i(tag, message)
    }

    fun w(tag: String, message: String, tr: Throwable? = null) {
        addLog(tag, "[W]", message, tr)
        if (tr != null)
            Log.w(tag, message, tr)
        else
            Log.w(tag, message)
    }

    fun e(tag: String, message: String, tr: Throwable? = null) {
        addLog(tag, "[E]", message, tr)
        if (tr != null)
            Log.e(tag, message, tr)
        else
            Log.e(tag, message)
    }

    private fun addLog(tag: String, level: String, message: String, throwable: Throwable? = null) {
        val timestamp = getCurrentTimestamp()
        val logMessage = "$timestamp $tag $level $message"
        // Each line of a multi-line message becomes its own entry, but only the first line carries
        // the timestamp, tag and level prefix.
        logcat.addAll(logMessage.split("\n"))

        if (throwable != null) {
            val stackTrace = throwable.stackTraceToString()
            val stackTraceLines = stackTrace.split("\n")
            // Unlike the message, every stack trace line gets the full prefix.
            logcat.addAll(stackTraceLines.map { "$timestamp $tag $level $it" })
        }

        // Keep only the most recent MAX_LOG_SIZE lines
        if (logcat.size > MAX_LOG_SIZE) {
            // For example, with 5003 lines, drop(3) removes the three oldest entries and leaves
            // 5000.
            logcat = logcat.drop(logcat.size - MAX_LOG_SIZE).toMutableList()
        }
    }

    private fun getCurrentTimestamp(): String {
        val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
        return dateFormat.format(Date())
    }
}
