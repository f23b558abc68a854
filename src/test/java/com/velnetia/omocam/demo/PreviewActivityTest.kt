/*
 * A Robolectric test takes two picked photos through PreviewActivity. First they are filtered into
 * a pager, with the GPU pass replaced by a bitmap copy. Next, a filter chosen in
 * FilterDetailActivity re-renders them. Finally, "use" saves both under the chosen filter's
 * folder. Picks reach the screen through the static PreviewActivity.mediaDataList before the
 * activity is built. The file bytes come from FakeMediaStore. The test also checks that the old
 * preview bitmaps are recycled only after their replacements reach the pager.
 */
package com.velnetia.omocam.demo

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.FakeMediaStore
import io.github.tellerel.MediaData
import io.github.tellerel.ui.PreviewViewPager
import java.io.File
import java.time.Duration
import jp.co.cyberagent.android.gpuimage.GPUImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * instrumentedPackages lets Robolectric apply ShadowGPUImage to GPUImage classes outside the
 * Android framework.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreviewActivityTest.ShadowGPUImage::class], instrumentedPackages = ["jp.co.cyberagent.android.gpuimage"])
class PreviewActivityTest {

    /** Stand-in for the GPU step only: GL does not render under Robolectric, so the filter pass returns a copy. */
    @Implements(GPUImage::class)
    class ShadowGPUImage {
        @Implementation
        fun getBitmapWithFilterApplied(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each of up to 100 passes advances the main looper by 500 ms, then sleeps 50 ms of real time
     * for background rendering.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun picksAreFilteredShownAndSavedWithTheFilterChosenInTheDetailScreen() {
        // Reports OpenGL ES 2.0 support, so GPUImage's support check passes.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // Each pick is a 40×30 JPEG written into the file behind its own media row.
        val picks = (1..2).map { i ->
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)!!
            store.file(uri).outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            MediaData(i.toLong(), "/sdcard/DCIM/Camera/p$i.jpg", uri, false, false).apply { width = 40; height = 30; modifiedTime = 1_700_000_000L }
        }
        PreviewActivity.mediaDataList = picks
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()

        val pager = activity.findViewById<PreviewViewPager>(R.id.activity_preview_view_pager)
        idleUntil("the filtered previews") { pager.childCount == 2 }
        val page = pager.getChildAt(0).findViewById<ImageView>(R.id.album_item_bitmap).drawable as BitmapDrawable
        // The page keeps the pick's 40-pixel width, since the shadowed filter pass returns a
        // same-sized copy.
        assertEquals(40, page.bitmap.width)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activity_preview_timestamp_btn).visibility)

        // the strip of picks pages the preview
        val strip = activity.findViewById<RecyclerView>(R.id.activity_preview_selected_rv_image)
        assertEquals(View.VISIBLE, strip.visibility)
        // Tapping the second thumbnail pages the pager to index 1.
        strip.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)

        // a filter row opens the detail screen; its result switches the filter
        val rows = activity.findViewById<RecyclerView>(R.id.activity_preview_filter_rv)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilterDetailActivity::class.java.name, detail.intent.component!!.className)
        // The detail screen receives the filter catalogue as a parcelable list.
        assertTrue(detail.intent.getParcelableArrayListExtra<Filter>("filter_list")!!.isNotEmpty())
        // A non-VIP filter different from the saved one, so the result really changes the filter
        // and no pay screen gets in the way.
        val chosen = Constant.filterList.first { !it.vip && it.name != SPUtil.lastFilter }
        val shown = activity.dataList
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK,
            Intent().putExtra("filter", chosen).putExtra("index", Constant.filterList.indexOf(chosen)))
        // the previews on screen stay drawable until the new ones reach the pager
        repeat(100) { if (activity.dataList === shown) Thread.sleep(50) }
        assertFalse(page.bitmap.isRecycled)
        idleUntil("the previews with the new filter") { pager.childCount == 2 }
        // Once the new previews are on the pager, the old page bitmap has been recycled.
        assertTrue(page.bitmap.isRecycled)

        // Off, so the saved pictures go only to the app's own folder.
        SPUtil.saveToSystemAlbum = false
        activity.findViewById<View>(R.id.activity_preview_use).performClick()
        idleUntil("the saved photos") { activity.isFinishing }
        val saved = File(activity.getExternalFilesDir(null), chosen.name).listFiles()!!
        // Both picks are saved under the chosen filter's name.
        assertEquals(2, saved.size)
    }
}
