/*
 * Turns a captured picture into a saved JPEG and a gallery thumbnail. The bytes are decoded into a
 * mutable bitmap, then optionally center-cropped, timestamped and flipped. After that a thumbnail
 * load is posted to the main thread, and the JPEG is written under a folder named after the
 * current filter. The bitmap may also go to the system album. Finally a capture counter is bumped,
 * which can open a popup screen for non-VIP users.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.otaliastudios.cameraview.PictureResult
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.SquareCropTransformation
import com.velnetia.omocam.view.timestamp.Timestamp
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PictureTakenTask(
    private val activity: MainActivity,
    private val result: PictureResult
) {
    suspend fun save() {
        val data = result.data
        val length = result.data.size
        val decodeOptions = BitmapFactory.Options()
        // A mutable bitmap lets later steps draw straight onto it instead of working on a copy.
        decodeOptions.inMutable = true
        var bitmap = BitmapFactory.decodeByteArray(data, 0, length, decodeOptions)

        // Cropping follows the on-screen focus box, using its scale, and only while that box is
        // shown.
        if (activity.focusBox.visibility == View.VISIBLE) {
            bitmap = activity.centerCropBitmap(bitmap, activity.focusBox.scale)
        }
        if (SPUtil.addTimestamp) {
            Timestamp.drawOnBitmap(bitmap, activity, Date())
        }

        if (result.rotation != 0) {
            println("rotation = ${result.rotation}")
            // Only a rotation of 270 is handled. Rotating 180 maps (x, y) to (-x, -y), and the
            // mirror then maps that to (x, -y), so the net effect is a vertical flip: a pixel near
            // the top-left ends up near the bottom-left.
            if( result.rotation == 270) {
                val matrix = Matrix()
                matrix.postRotate(180F)
                matrix.postScale(-1F, 1F) // mirror

                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
            }
        }

        // Glide must target the view on the main thread. It loads result.data, the untouched
        // capture bytes, so the thumbnail does not show the crop, timestamp or flip.
        withContext(Dispatchers.Main) {
            Glide.with(activity)
                .load(result.data)
                .apply(RequestOptions().transform(SquareCropTransformation(), RoundedCorners(17)))
                .into(activity.xiangceImg)
        }

        // If external storage is unavailable this is null. The file write is then skipped, but the
        // album save and counter below still run.
        val path = activity.getExternalFilesDir(null)
        val name = activity.currentFilter.name
        if (path != null) {
            val dir = File(path, name)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val fileName = "image_${System.currentTimeMillis()}.jpg"
            val file = File(dir, fileName)

            try {
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos) // 100 是图片质量
                    // This is set inside the stream block, so an exception while opening or
                    // writing the file leaves the previous path in place.
                    SPUtil.lastTakenPicPath = file.absolutePath
                }
            } catch (e: Exception) {
                Logger.e("MainActivity", "Failed to save image file: ${e.message}", e)
            } finally {
                // The bitmap is recycled only when album saving is off, because the album step
                // below still needs it.
                if (!SPUtil.saveToSystemAlbum) {
                    bitmap.recycle() // 释放 Bitmap 资源
                }
            }
        }
        if (SPUtil.saveToSystemAlbum) {
            activity.saveBitmapToSystemAlbum(bitmap, true)
        }

        // The count grows on every capture, including VIP ones. The popups fire only when it
        // equals exactly 7 or 10.
        SPUtil.takeTimes = SPUtil.takeTimes + 1
        if (!SPUtil.isVip) {
            when (SPUtil.takeTimes) {
                7 -> {
                    // Starting an activity is posted to the UI thread because this suspend
                    // function may be running elsewhere.
                    activity.runOnUiThread {
                        val intent = Intent(activity, Popup7Activity::class.java)
                        activity.startActivity(intent)
                    }
                }
                10 -> {
                    activity.runOnUiThread {
                        val intent = Intent(activity, Popup10Activity::class.java)
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }
}
