/*
 * Copies a recorded video into the shared MediaStore video collection when album saving is
 * enabled. It then shows a thumbnail in the gallery preview image. The thumbnail is built before
 * the copy and is shown whether or not the copy succeeds.
 */
package com.velnetia.omocam.demo

import android.content.ContentValues
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.otaliastudios.cameraview.VideoResult
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.SquareCropTransformation
import java.io.FileInputStream

class VideoAlbumSaveTask(
    private val activity: MainActivity,
    private val result: VideoResult
) {
    suspend fun save() {
        // MINI_KIND asks for a small thumbnail, and the call returns null if the video cannot be
        // decoded.
        val bitmap = ThumbnailUtils.createVideoThumbnail(result.file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
        if (SPUtil.saveToSystemAlbum) {
            try {
                val values = ContentValues()
                // The row is inserted with empty ContentValues, so no name or MIME type is set
                // here.
                val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    // If this returns null, the ?. skips the copy, while the outer use still
                    // closes the input stream.
                    val outputStream = activity.contentResolver.openOutputStream(uri, "rw")
                    val inputStream = FileInputStream(result.file)
                    inputStream.use { input ->
                        outputStream?.use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("MainActivity", "Failed to save video file: ${e.message}", e)
            }
        }
        // Glide loads into the view on the UI thread.
        activity.runOnUiThread {
            Glide.with(activity)
                .load(bitmap)
                .apply(RequestOptions().transform(SquareCropTransformation(), RoundedCorners(17)))
                .into(activity.xiangceImg)
        }
    }
}
