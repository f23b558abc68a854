/*
 * Finishes a recorded clip by tagging the MP4 with the chosen cover time and picking a cover
 * bitmap. When album saving is on, the cover is saved as a live photo where supported, otherwise
 * as a still image. The cover is also shown as the gallery thumbnail. A metadata failure is only
 * logged and does not stop the later steps.
 */
package com.velnetia.omocam.demo

import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.otaliastudios.cameraview.VideoResult
import com.velnetia.omocam.utils.LivePhoto
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.SquareCropTransformation
import org.jcodec.containers.mp4.boxes.MetaValue
import org.jcodec.movtool.MetadataEditor

class VideoTakenTask(
    private val activity: MainActivity,
    private val result: VideoResult,
    private val seek: Int
) {
    suspend fun save() {
        try {
            val editor = MetadataEditor.createFrom(result.file)
            val keyedMeta = editor.keyedMeta
            // The cover position is stored as an integer under the keyed metadata entry
            // "snapshot-cover".
            keyedMeta["snapshot-cover"] = MetaValue.createInt(seek)
            editor.save(true)
        } catch (e: Exception) {
            Logger.e("MainActivity", "Failed to write metadata: ${e.message}", e)
        }
        // The frame at seek is tried first, with the mini thumbnail as a fallback. If both are
        // null, the album save and the thumbnail update are both skipped.
        val bitmap = activity.getFrameAtTime(result.file.absolutePath, seek)
            ?: ThumbnailUtils.createVideoThumbnail(result.file.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
        bitmap?.let {
            if (SPUtil.saveToSystemAlbum) {
                if (LivePhoto.isSupport()) {
                    // Every ".mp4" is removed from the file name, so "clip1.mp4" gives the id
                    // "clip1".
                    val photoId = result.file.name.replace(".mp4", "")
                    // A false result from the live photo save falls back to saving the cover as an
                    // ordinary image.
                    if (
                        !LivePhoto.save(activity, it, photoId, result.file.absolutePath)
                    ) {
                        activity.saveBitmapToSystemAlbum(it, false)
                    }
                } else {
                    activity.saveBitmapToSystemAlbum(it, false)
                }
            }

            // The thumbnail is posted to the UI thread for Glide.
            activity.runOnUiThread {
                Glide.with(activity)
                    .load(it)
                    .apply(RequestOptions().transform(SquareCropTransformation(), RoundedCorners(17)))
                    .into(activity.xiangceImg)
            }
        }
    }
}
