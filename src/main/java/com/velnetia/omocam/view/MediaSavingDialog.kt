/*
 * Shows a modal progress dialog while preview media is written out, then swaps its animation for a
 * success or failure state. image() compresses each bitmap to JPEG on IO coroutines. It writes
 * into the app's external files directory under subPath and, when SPUtil.saveToSystemAlbum is set,
 * into MediaStore. video() renders every clip through GpuVideo with the converted filter, in
 * parallel, and processMedia suspends until the render's finish listener has copied the result to
 * the same places. Both paths end in onSuccess or onFailure, which share the dialog view; of the
 * two, only onSuccess calls the caller's callback.
 */
package com.velnetia.omocam.view

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import com.otaliastudios.cameraview.filter.MultiFilter
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.FilterConverter
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.utils.video.GpuVideo
import io.github.tellerel.AlbumConfig
import io.github.tellerel.MediaData
import io.github.tellerel.Utils
import io.github.tellerel.ui.ClickHelper
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * MediaSavingDialog.kt
 * a dialog for saving preview data
 */
@SuppressLint("InflateParams")
object MediaSavingDialog {

    private const val TAG = "MediaSavingDialog"

    /**
     * Null bitmaps are skipped, so an array holding only nulls reports success at once. The method
     * returns right after scheduling the writes, and the outcome appears in the dialog about a
     * second after the last write ends.
     */
    fun image(
        bitmapList: Array<Bitmap?>,
        subPath: String,
        context: Context,
        callback: () -> Unit
    ) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.saving_dialog,
            null
        )
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialogTheme)
        builder.setView(view)
        val savingDialog = builder.create()
        savingDialog.setCanceledOnTouchOutside(false)
        // Returning true for the back key consumes it, so the dialog can only be closed with the
        // close button or by onSuccess. Touches outside the dialog are ignored as well.
        savingDialog.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        ClickHelper.listen(view.findViewById(R.id.saving_close)) {
            savingDialog.dismiss()
        }

        // init loading view
        AppCompatResources.getDrawable(context, R.drawable.loading_gif)?.let {
            // When the loading drawable resolves, the static image is hidden but keeps its space
            // (INVISIBLE) while the GIF view plays the animation.
            view.findViewById<View>(R.id.saving_img).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.saving_img_gif).visibility = View.VISIBLE
            AlbumConfig.imageLoader.loadGif(it, view.findViewById(R.id.saving_img_gif))
        }

        savingDialog.show()
        // The window is sized after show(), relative to the screen: on a 1080 x 2400 display it
        // becomes 600 px wide (1080 / 1.8) and 480 px tall (2400 / 5).
        savingDialog.window?.let { window ->
            window.attributes = window.attributes.apply {
                height = (context.resources.displayMetrics.heightPixels / 5.0).toInt()
                width = (context.resources.displayMetrics.widthPixels / 1.8).toInt()
            }
        }

        try {
            val deferreds = ArrayList<Deferred<*>>()
            bitmapList.forEachIndexed { index, bitmap ->
                if (bitmap != null) {
                    // If the external files directory is unavailable, the local copy is skipped
                    // with no error, and only the system album write happens, if it is enabled.
                    context.getExternalFilesDir(null)?.let { dirFile ->
                        val outFile = File(dirFile, subPath)
                        if (!outFile.exists()) {
                            outFile.mkdirs()
                        }
                        // The index keeps bitmaps handled in the same millisecond apart.
                        val imgFile = File(outFile, "image_" + System.currentTimeMillis() + "_" + index + ".jpg")
                        // Each write gets its own scope, so one failing write does not cancel the
                        // others; they keep running even after awaitAll has reported a failure.
                        val deferred = CoroutineScope(Dispatchers.IO).async {
                            try {
                                imgFile.outputStream().use { out ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                                }
                            } catch (e: Exception) {
                                // Rethrown, so awaitAll fails and only the failure is shown.
                                Logger.e(TAG, "save bitmap to local: ${e.message}", e)
                                throw e
                            }
                        }
                        deferreds.add(deferred)
                    }

                    if (SPUtil.saveToSystemAlbum) {
                        // The insert runs on the calling thread and only the compression moves to
                        // IO, so a throw here lands in the outer catch. A null Uri fails the write
                        // later at the !! and is counted as a failure.
                        val saveUri = context.contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            ContentValues()
                        )
                        val deferred = CoroutineScope(Dispatchers.IO).async {
                            try {
                                context.contentResolver.openOutputStream(saveUri!!, "rw")!!
                                    .use {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                    }
                            } catch (e: Exception) {
                                Logger.e(TAG, "save bitmap to system album: ${e.message}", e)
                                throw e
                            }
                        }
                        deferreds.add(deferred)
                    }
                }
            }

            // The wait runs on its own IO coroutine so the calling thread is not blocked, and the
            // result is handed back to the main thread for the UI update.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // wait for all task done
                    deferreds.awaitAll()
                    withContext(Dispatchers.Main) {
                        onSuccess(view, savingDialog, context, callback)
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "save bitmap dispatching: ${e.message}", e)
                    withContext(Dispatchers.Main) {
                        onFailure(view, context)
                    }
                }
            }
        } catch (e: Exception) {
            // This catches errors raised while scheduling, such as a failing MediaStore insert.
            // Writes that already started keep running, but the dialog shows failure.
            Logger.e(TAG, "save bitmap: ${e.message}", e)
            onFailure(view, context)
        }
    }

    /**
     * Unlike image(), all the work, including directory creation, happens inside one IO coroutine,
     * and an empty list ends in success.
     */
    fun video(
        mediaList: List<MediaData>,
        subPath: String,
        filter: MultiFilter,
        context: Context,
        callback: () -> Unit
    ) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.saving_dialog,
            null
        )
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialogTheme)
        builder.setView(view)
        val savingDialog = builder.create()
        savingDialog.setCanceledOnTouchOutside(false)
        savingDialog.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        ClickHelper.listen(view.findViewById(R.id.saving_close)) {
            savingDialog.dismiss()
        }

        // init loading view
        AppCompatResources.getDrawable(context, R.drawable.loading_gif)?.let {
            view.findViewById<View>(R.id.saving_img).visibility = View.INVISIBLE
            view.findViewById<View>(R.id.saving_img_gif).visibility = View.VISIBLE
            AlbumConfig.imageLoader.loadGif(it, view.findViewById(R.id.saving_img_gif))
        }

        savingDialog.show()
        savingDialog.window?.let { window ->
            window.attributes = window.attributes.apply {
                height = (context.resources.displayMetrics.heightPixels / 5.0).toInt()
                width = (context.resources.displayMetrics.widthPixels / 1.8).toInt()
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            val errors = Collections.synchronizedList(ArrayList<Throwable>())
            // coroutineScope returns only after every child launch has finished. Catching inside
            // each child keeps one failed clip from cancelling its siblings, and the synchronized
            // list accepts adds from several IO threads at once.
            coroutineScope {
                mediaList.forEach { media ->
                    val output = File(context.cacheDir, "video")
                    if (!output.exists()) {
                        output.mkdirs()
                    }
                    // The rendered clip goes to cacheDir/video under the media's own name, and
                    // processMedia then copies it out to the final locations.
                    val outFile = File(output, media.name)
                    launch {
                        try {
                            processMedia(context, outFile, media.path, subPath, filter)
                        } catch (e: Exception) {
                            errors.add(e)
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // Every collected error is logged, but a single one is enough to show failure.
                if (errors.isNotEmpty()) {
                    errors.forEach {
                        Logger.e(TAG, "processMediaList: ${it.message}", it)
                    }
                    onFailure(view, context)
                } else {
                    onSuccess(view, savingDialog, context, callback)
                }
            }
        }
    }

    /**
     * suspendCoroutine turns the GpuVideo finish listener into a suspend call. The caller resumes
     * normally when the copies succeed; otherwise the last copy error is rethrown from this call
     * and collected by video().
     */
    private suspend fun processMedia(
        context: Context,
        outFile: File,
        path: String,
        subPath: String,
        multiFilter: MultiFilter
    ) = suspendCoroutine<Unit> { continuation ->
        val gpuVideo = GpuVideo(path, outFile.path).apply {
            setFilter(FilterConverter.convert(multiFilter))
        }

        gpuVideo.setOnFinishListener {
            var throwable: Exception? = null
            // Without an external files directory, the local copy is skipped and raises no error.
            context.getExternalFilesDir(null)?.let { dirFile ->
                val videoDir = File(dirFile, subPath)
                if (!videoDir.exists()) {
                    videoDir.mkdirs()
                }
                val videoFile = File(videoDir, "video_" + System.currentTimeMillis() + ".mp4")
                // The listener runs on GpuVideo's worker thread, so the copies run here and their
                // errors are known before the result is reported.
                run {
                    try {
                        outFile.copyTo(videoFile)
                    } catch (e: Exception) {
                        throwable = e
                    }
                }
            }

            if (SPUtil.saveToSystemAlbum) {
                val saveUri = context.contentResolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    ContentValues()
                )

                run {
                    try {
                        // A null Uri from insert, or a null output stream, skips the album copy
                        // without an error.
                        saveUri?.let {
                            val os = context.contentResolver.openOutputStream(saveUri, "rw")
                            FileInputStream(outFile).use { input ->
                                os?.use {
                                    input.copyTo(it)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Only one exception can be resumed, so an earlier local copy error is
                        // logged here before the album error replaces it.
                        throwable?.let { t ->
                            Logger.e(TAG, "save video to local: ${t.message}", t)
                        }
                        throwable = e
                    }
                }
            }

            throwable?.let {
                continuation.resumeWithException(it)
            } ?: run {
                continuation.resume(Unit)
            }
        }
        // create() is called only after the filter and listener are set, and the coroutine stays
        // suspended until that listener calls resume.
        gpuVideo.create()
    }

    /**
     * Two chained one-second delays run here. The first swaps the loading animation for the
     * success icon and text; the second dismisses the dialog if it is still showing and calls
     * callback, about two seconds after saving ended. The callback runs even if the user already
     * closed the dialog with the close button.
     */
    private fun onSuccess(
        savingView: View,
        savingDialog: AlertDialog,
        context: Context,
        callback: () -> Unit
    ) {
        Handler(Looper.getMainLooper()).postDelayed({
            savingView.findViewById<View>(R.id.saving_img).visibility = View.VISIBLE
            savingView.findViewById<View>(R.id.saving_img_gif).visibility = View.GONE
            val img = AppCompatResources.getDrawable(context, R.drawable.open)
            savingView.findViewById<View>(R.id.saving_img).background = img
            savingView.findViewById<TextView>(R.id.saving_text).text = "保存成功"
            savingView.findViewById<View>(R.id.saving_close).visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed({
                if (savingDialog.isShowing) {
                    savingDialog.dismiss()
                }
                callback()
            }, 1000L)
        }, 1000L)
    }

    /**
     * After one second, this shows the failure icon, shrunk to 23 dp square, and the failure text.
     * Unlike onSuccess, it neither dismisses the dialog nor calls the callback, so the close
     * button is the only way out.
     */
    private fun onFailure(
        savingView: View,
        context: Context
    ) {
        Handler(Looper.getMainLooper()).postDelayed({
            savingView.findViewById<View>(R.id.saving_img).visibility = View.VISIBLE
            savingView.findViewById<View>(R.id.saving_img_gif).visibility = View.GONE
            val img = AppCompatResources.getDrawable(context, R.drawable.close_arrow)
            savingView.findViewById<ImageView>(R.id.saving_img).background = img
            savingView.findViewById<ImageView>(R.id.saving_img).layoutParams =
                savingView.findViewById<ImageView>(R.id.saving_img).layoutParams.apply {
                    width = Utils.dp2px(23.toFloat())
                    height = Utils.dp2px(23.toFloat())
                }
            savingView.findViewById<TextView>(R.id.saving_text).text = "保存失败"
            savingView.findViewById<View>(R.id.saving_close).visibility = View.VISIBLE
        }, 1000L)
    }
}
