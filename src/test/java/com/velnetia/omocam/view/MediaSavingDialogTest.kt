/*
 * Drives MediaSavingDialog.image and .video on a plain AppCompatActivity, with FakeMediaStore
 * registered as the media content provider, and reads the dialog's status text through result(). A
 * successful save writes each non-null photo as image_*.jpg into a folder named after the filter
 * under the external files directory. It also inserts each photo into the store when
 * saveToSystemAlbum is on, calls the finish callback and closes the dialog. A failed save shows
 * the failure text and skips the callback; a failed photo save also leaves the dialog open, and a
 * failed video save leaves no files.
 */
package com.velnetia.omocam.view

import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.otaliastudios.cameraview.filter.MultiFilter
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.FakeMediaStore
import io.github.tellerel.MediaData
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MediaSavingDialogTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Registered under the authority "media", so the dialog's media inserts land in the rows map
     * checked below.
     */
    private val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    /**
     * Set only by the callback each save is given, so it stays false when the save fails.
     */
    private var finished = false

    private fun bitmap() = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    /** Runs the main looper (with its delayed posts) until the dialog shows a result, then 2 s on. */
    private fun result(): String {
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.saving_text)
        // Up to 100 rounds of 500 ms looper time, each followed by a 50 ms real sleep so that work
        // outside the main looper can progress between rounds.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // Any text other than the in-progress one counts as a result.
            if (text.text != "保存中") {
                // The extra 2 s let the dialog's delayed dismissal and callback run before the
                // caller checks them.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                return text.text.toString()
            }
            Thread.sleep(50)
        }
        throw AssertionError("the dialog shows no result")
    }

    @Test
    fun savesEveryPhotoUnderItsOwnNameAndIntoTheSystemAlbum() {
        SPUtil.saveToSystemAlbum = true
        // The null entry is skipped: four inputs give three files and three store rows.
        MediaSavingDialog.image(arrayOf(bitmap(), null, bitmap(), bitmap()), "CCD", activity) { finished = true }
        assertEquals("保存成功", result())
        assertTrue(finished)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val saved = File(activity.getExternalFilesDir(null), "CCD").listFiles()!!
        assertEquals(3, saved.size)
        assertTrue(saved.all { it.name.startsWith("image_") && it.name.endsWith(".jpg") && it.length() > 0 })
        assertEquals(3, store.rows["images"]!!.size)
    }

    @Test
    fun aPhotoThatCannotBeWrittenIsReportedAsAFailure() {
        SPUtil.saveToSystemAlbum = false
        // A plain file named CCD sits where the folder would go, so the photo cannot be written.
        File(activity.getExternalFilesDir(null), "CCD").writeText("a file where the folder should be")
        MediaSavingDialog.image(arrayOf(bitmap()), "CCD", activity) { finished = true }
        assertEquals("保存失败", result())
        assertFalse(finished)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aVideoWhoseRenderFailsIsReportedAsAFailure() {
        SPUtil.saveToSystemAlbum = false
        val input = File(activity.cacheDir, "clip.mp4").apply { writeText("not a video") }
        // The media entry points at a file that is not a video, so rendering it fails.
        val media = MediaData(1, input.path, null, true, false)
        MediaSavingDialog.video(listOf(media), "CCD", MultiFilter(), activity) { finished = true }
        assertEquals("保存失败", result())
        assertFalse(finished)
        // listFiles returns null when the folder does not exist, so orEmpty lets either no folder
        // or an empty one pass.
        assertFalse(File(activity.getExternalFilesDir(null), "CCD").listFiles().orEmpty().any())
    }
}
