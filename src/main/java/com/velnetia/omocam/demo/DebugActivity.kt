/*
 * Builds a diagnostic text once in onCreate and shows it on screen. The text holds the stored
 * phone, the ANDROID_ID, Build fields, the lines kept by Logger and a dump of the device logcat.
 * The export button writes that same text to a timestamped file in the external cache and offers
 * it through an ACTION_SEND chooser.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.velnetia.omocam.R
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DebugActivity : BaseActivity() {

    private lateinit var uidTextView: TextView
    private lateinit var didTextView: TextView
    private lateinit var logcatTextView: TextView
    /**
     * Holds the full report. exportLogcat writes this exact string, so it must be filled in
     * onCreate before the button can be tapped.
     */
    private lateinit var logcat: String
    private lateinit var exportButton: Button

    private lateinit var back: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_debug)

        uidTextView = findViewById(R.id.debug_uid_tv)
        didTextView = findViewById(R.id.debug_did_tv)
        logcatTextView = findViewById(R.id.debug_logcat_tv)
        exportButton = findViewById(R.id.debug_export_btn)
        back = findViewById(R.id.debug_back)

        uidTextView.text = "uid: ${SPUtil.phone}"
        didTextView.text = "did: ${
            Settings.System.getString(
                contentResolver,
                Settings.System.ANDROID_ID
            )
        }"
        // Device details go first, so the report still carries them if the logcat read below
        // fails.
        logcat = ""
        logcat += "Manufacturer: ${Build.MANUFACTURER}\n"
        logcat += "Model: ${Build.MODEL}\n"
        logcat += "Brand: ${Build.BRAND}\n"
        logcat += "Product: ${Build.PRODUCT}\n"
        logcat += "SDK: ${Build.VERSION.SDK_INT}\n"
        logcat += "Release: ${Build.VERSION.RELEASE}\n"
        logcat += "Fingerprint: ${Build.FINGERPRINT}\n"
        logcat += "Hardware: ${Build.HARDWARE}\n"
        logcat += "Device: ${Build.DEVICE}\n"
        logcat += "Time: ${Build.TIME}\n"
        logcat += "Host: ${Build.HOST}\n"
        logcat += "ID: ${Build.ID}\n"

        // Separator lines frame the in-app log lines, so they stand apart from the system dump
        // that follows.
        logcat += "\n\n\n=========================\n\n\n"
        logcat += Logger.logcat.joinToString(separator = "\n")
        logcat += "\n\n\n=========================\n\n\n"

        // collect logs
        try {
            // -d dumps the main, system and events buffers at every priority and then exits, so
            // readText returns instead of blocking.
            val process = Runtime.getRuntime().exec("logcat -d -b main -b system -b events *:V")
            // Drops every line that contains "OkHttp" and keeps all other lines in order.
            logcat += process.inputStream.bufferedReader()
                .use { it.readText() }.split("\n").filter { !it.contains("OkHttp") }
                .joinToString(separator = "\n")
        } catch (e: Exception) {
            // Any failure, such as exec being refused, is only logged. The report keeps the parts
            // built so far.
            Logger.e("DebugActivity", "read runtime logcat: ${e.message}", e)
        }

        logcatTextView.text = logcat

        exportButton.setOnClickListener {
            exportLogcat()
        }
        back.setOnClickListener {
            finish()
        }
    }

    /**
     * Any exception, such as an I/O error or FileProvider rejecting the path, is caught and
     * logged, so nothing is shared.
     */
    private fun exportLogcat() {
        try {
            // The yyMMdd_HHmmss stamp gives each export its own file down to the second. Two
            // exports in the same second write the same file.
            val fileName =
                "log${SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault()).format(Date())}.txt"
            val dir = File(externalCacheDir, "log")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, fileName)
            file.writeText(logcat)
            // Throws unless a provider with authority "<packageName>.provider" covers the cache
            // "log" folder.
            val uri =
                FileProvider.getUriForFile(this, "$packageName.provider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // Lets the receiving app read the content URI without any storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            startActivity(shareIntent)
        } catch (e: Exception) {
            Logger.e("DebugActivity", "exportLogcat: ${e.message}", e)
        }
    }
}
