/*
 * Puts BitmapPagerAdapter in a real ViewPager on a Robolectric activity and checks that each
 * setDataList replaces every page. Bitmaps become image pages. Video paths become pages whose play
 * button and surface depend on whether the shadow player can open the file. The main looper is
 * idled after each change, because the pager builds its pages in work posted there.
 */
package com.velnetia.omocam.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.velnetia.omocam.R
import java.io.File
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BitmapPagerAdapterTest {

    @Test
    fun setDataListRebuildsThePagesWithTheNewPreviews() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = ViewPager(activity).apply { id = View.generateViewId() }
        activity.setContentView(pager)
        val adapter = BitmapPagerAdapter(arrayOf(), GPUImageFilter())
        pager.adapter = adapter
        // An empty array yields no pages.
        assertEquals(0, pager.childCount)

        val first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // A null entry still counts as a page, so two entries give two children.
        adapter.setDataList(arrayOf(first, null), GPUImageFilter())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.childCount)
        val shown = pager.getChildAt(0).findViewById<ImageView>(R.id.album_item_bitmap).drawable as BitmapDrawable
        assertSame(first, shown.bitmap)

        // a video page whose file cannot be played hides its play button
        val clip = File(activity.cacheDir, "clip.mp4").apply { writeText("not a video") }
        // The file exists, but ShadowMediaPlayer has no media info for it, so opening it fails and
        // the page hides its play button.
        adapter.setDataList(arrayOf(clip.path), GPUImageFilter())
        shadowOf(Looper.getMainLooper()).idle()
        // One path gives one page; the two earlier pages are gone.
        assertEquals(1, pager.childCount)
        assertEquals(View.GONE, pager.getChildAt(0).findViewById<View>(R.id.play_view).visibility)

        // a playable video page adds its surface on the next layout, then drops its layout listener
        val layoutListeners = { ReflectionHelpers.getField<Any?>(pager.viewTreeObserver, "mOnGlobalLayoutListeners")
            ?.let { ReflectionHelpers.callInstanceMethod<Int>(it, "size") } ?: 0 }
        // Listeners are counted through the tree observer's private field before the playable page
        // exists, so the count can be checked again once its own listener is gone.
        val before = layoutListeners()
        val video = File(activity.cacheDir, "video.mp4").apply { writeText("a video") }
        // Registering info for this path makes the shadow player accept it as a 1000 ms clip that
        // prepares without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        adapter.setDataList(arrayOf(video.path), GPUImageFilter())
        shadowOf(Looper.getMainLooper()).idle()
        // Fires the page's global layout listener, which is where the surface view gets added.
        pager.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(1, pager.getChildAt(0).findViewById<ViewGroup>(R.id.surface_view_rl).childCount)
        // Same count as before, so the page removed its listener after its first layout.
        assertEquals(before, layoutListeners())
    }
}
