/*
 * End-to-end tests of the album screen. Each test writes captures into folders under the app's
 * external files directory, or rows into FakeMediaStore, then opens AlbumActivity the way a host
 * does through EasyAlbum and waits for the scan. It then drives the tabs, the grid, the preview
 * pager and the video and live-photo pages. Results are checked through views, toasts, files on
 * disk, store rows and the callbacks registered in setUp. Scanning, downloads and metadata parsing
 * finish off the test thread, so waitUntil polls the main looper. Fixed sleeps cover a 400 ms tap
 * debounce and a background parse.
 */
package io.github.tellerel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import io.github.tellerel.interfaces.FilterPreviewCallback
import io.github.tellerel.ui.PreviewViewPager
import java.io.File
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.containers.mp4.boxes.MetaValue
import org.jcodec.movtool.MetadataEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: FakeMediaStore
    /**
     * Every list handed to onPreview, in call order. The import test expects exactly one.
     */
    private val previews = mutableListOf<List<MediaData>>()
    /**
     * Every frame handed to onSaveBitmap. Setting a live-photo cover must add exactly one.
     */
    private val savedFrames = mutableListOf<Bitmap?>()

    @Before
    fun setUp() {
        store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // EasyAlbum's config is set again before each test. The filter order fixes the tab titles,
        // and only "CCD" gets an icon from the resource map.
        EasyAlbum.config()
            .setResIdMap(mapOf("CCD" to R.drawable.ccd_icon))
            .setFilterNameOrder(listOf("全部", "CCD", "富士NC"))
            .setFilterPreviewCallback(object : FilterPreviewCallback {
                // Returning false means the host does not take the live photo itself, so its
                // download falls back to copying the mp4.
                override fun onDownloadLivePhoto(mediaData: MediaData) = false
                override fun onPreview(list: List<MediaData>) { previews.add(list) }
                override fun onSaveBitmap(bitmap: Bitmap?) { savedFrames.add(bitmap) }
            })
    }

    /**
     * The main looper is paused under Robolectric, so posted UI work runs only when a test idles
     * it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 100 rounds of idle, check and a 50 ms sleep, about five seconds in all. The sleep lets
     * background threads progress, and the next idle delivers what they posted to the main thread.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Writes a 40×30 JPEG into the named folder. The folder names the filter tab, and the modified
     * time, in milliseconds, decides the newest-first order.
     */
    private fun capture(folder: String, name: String, modified: Long): File {
        val file = File(File(app.getExternalFilesDir(null), folder).apply { mkdirs() }, name)
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file.setLastModified(modified)
        return file
    }

    /** Opens the album the way the camera screen does and waits for its scan. */
    private fun openAlbum(own: Boolean): AlbumActivity {
        // Robolectric records the host's startActivity instead of running it, so the album is
        // built from the recorded intent.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<List<MediaData>>()
        // Lists returned by this start call go into results, which no test reads back.
        EasyAlbum.from(host).start(own) { results.add(it) }
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(AlbumActivity::class.java.name, intent.component!!.className)
        val album = Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
        // A non-empty tab row marks the end of the scan. The empty-album test also passes here, so
        // a scan with no captures still yields a tab.
        waitUntil("the scan") { album.findViewById<TabLayout>(R.id.album_tab).tabCount > 0 }
        return album
    }

    private fun AlbumActivity.grid() = findViewById<RecyclerView>(R.id.album_grid)
    /**
     * The item must already be laid out, otherwise findViewHolderForAdapterPosition returns null
     * and the !! throws. The idle lets the click's posted updates run before the caller asserts.
     */
    private fun AlbumActivity.tapGridItem(i: Int) {
        grid().findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        idle()
    }

    @Test
    fun ownAlbumGroupsCapturesByFilterNewestFirstWithGlideThumbnails() {
        capture("富士NC", "image_1.jpg", 1_000_000)
        capture("CCD", "image_2.jpg", 3_000_000)
        capture("富士NC", "image_3.jpg", 2_000_000)
        // A non-image file in a filter folder, which the item count of 3 shows is skipped.
        File(app.getExternalFilesDir(null), "CCD/notes.txt").writeText("not a capture")

        val album = openAlbum(true)
        val tabs = album.findViewById<TabLayout>(R.id.album_tab)
        assertEquals(listOf("全部", "CCD", "富士NC"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Tab 1 is CCD, the only name in the resource map, so it carries an icon.
        assertNotNull(tabs.getTabAt(1)!!.icon)
        assertEquals(3, album.grid().adapter!!.itemCount)
        // In own-album mode the confirm button stays hidden. Only the import test uses it.
        assertEquals(View.GONE, album.findViewById<View>(R.id.album_confirm).visibility)
        val thumb = album.grid().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.album_grid_iv)
        waitUntil("the thumbnail") { thumb.drawable != null }

        // Tab 2 is 富士NC. Its captures, image_3 at 2,000,000 and image_1 at 1,000,000, make 2 items
        // in that order.
        tabs.getTabAt(2)!!.select()
        idle()
        assertEquals(2, album.grid().adapter!!.itemCount)
        // newest first: the 富士NC tab starts with image_3
        album.tapGridItem(0)
        val preview = album.findViewById<View>(R.id.album_preview_container)
        assertEquals(View.VISIBLE, preview.visibility)
        // The title reads position/total, so the first of the two items shows "1/2".
        assertEquals("1/2", preview.findViewById<TextView>(R.id.album_preview_title_tv).text.toString())
        assertEquals("富士NC", preview.findViewById<TextView>(R.id.album_preview_folder).text.toString())
        val pager = preview.findViewById<PreviewViewPager>(R.id.album_preview_view_pager)
        pager.currentItem = 1
        idle()
        assertEquals("2/2", preview.findViewById<TextView>(R.id.album_preview_title_tv).text.toString())

        // Back first closes an open preview, without finishing the activity.
        album.onBackPressed()
        assertEquals(View.GONE, preview.visibility)
        assertFalse(album.isFinishing)
    }

    @Test
    fun previewDeletesFromListAndDiskAndDownloadsToTheSystemAlbum() {
        val newest = capture("CCD", "image_2.jpg", 3_000_000)
        val older = capture("CCD", "image_1.jpg", 1_000_000)
        val album = openAlbum(true)
        album.tapGridItem(0)
        val preview = album.findViewById<View>(R.id.album_preview_container)

        preview.findViewById<View>(R.id.album_preview_download).performClick()
        // The download completes off the main thread, so its toast is polled for.
        waitUntil("the download") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        // The first insert into the fake store gets id 1, which is why the copied bytes are read
        // from images id 1.
        val row = store.rows["images"]!!.single()
        assertEquals("image_2.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertTrue(newest.readBytes().contentEquals(store.file(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()).readBytes()))

        // Deleting the newest item removes its file and the grid entry. The pager then shows the
        // remaining one as "1/1".
        preview.findViewById<View>(R.id.album_preview_delete).performClick()
        idle()
        assertFalse(newest.exists())
        assertEquals("1/1", preview.findViewById<TextView>(R.id.album_preview_title_tv).text.toString())
        assertEquals(1, album.grid().adapter!!.itemCount)
        // deleting the last item closes the preview
        Thread.sleep(450) // ClickHelper drops a second tap within 400 ms
        preview.findViewById<View>(R.id.album_preview_delete).performClick()
        idle()
        assertFalse(older.exists())
        assertEquals(View.GONE, preview.visibility)
        assertEquals(0, album.grid().adapter!!.itemCount)
    }

    @Test
    fun videoPagePlaysWithItsControlsAndStopsWhenSwipedAway() {
        capture("CCD", "image_1.jpg", 1_000_000)
        // Sixteen zero bytes with a later modified time than image_1, so the video is grid item 0.
        val video = File(app.getExternalFilesDir(null), "CCD/video_2.mp4").apply { writeBytes(ByteArray(16)); setLastModified(2_000_000) }
        // The shadow player reports 5000 ms for this path and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(5000, 0))
        val album = openAlbum(true)
        assertEquals("00:00", album.grid().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.album_grid_duration).text.toString())
        album.tapGridItem(0)
        val pager = album.findViewById<PreviewViewPager>(R.id.album_preview_view_pager)
        val page = pager.getChildAt(0)
        val texture = page.findViewById<TextureView>(R.id.texture_view)
        // no hardware layer under Robolectric: hand the page the surface texture it waits for
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        idle()
        val playView = page.findViewById<ImageView>(R.id.play_view)
        // Alpha 1 means the play button is fully shown once the surface exists.
        assertEquals(1f, playView.alpha)
        playView.performClick()
        // Advancing the looper clock by 1200 ms moves the shadow player about one second in. That
        // gives "00:01" elapsed, and 5000 ms gives "00:05" in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(R.drawable.pause_btn, shadowOf(playView.drawable).createdFromResId)
        assertEquals("00:01", page.findViewById<TextView>(R.id.album_video_duration_tv).text.toString())
        assertEquals("00:05", page.findViewById<TextView>(R.id.album_video_total_tv).text.toString())

        // Page 1 is the still image. Leaving the video page puts the play drawable back, showing
        // playback stopped.
        pager.currentItem = 1
        idle()
        assertEquals(R.drawable.play_btn, shadowOf(playView.drawable).createdFromResId)
    }

    @Test
    fun aVideoThatCannotBeOpenedHidesThePlayButton() {
        // No player info is registered for this file, so opening it fails and the page hides its
        // play button.
        File(File(app.getExternalFilesDir(null), "CCD").apply { mkdirs() }, "video_1.mp4").writeBytes(ByteArray(16))
        val album = openAlbum(true)
        album.tapGridItem(0)
        val page = album.findViewById<PreviewViewPager>(R.id.album_preview_view_pager).getChildAt(0)
        page.findViewById<TextureView>(R.id.texture_view).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        idle()
        assertEquals(View.GONE, page.findViewById<View>(R.id.play_view).visibility)
    }

    @Test
    fun livePhotoCoverIsWrittenIntoTheMp4AndReadBack() {
        val live = File(File(app.getExternalFilesDir(null), "CCD").apply { mkdirs() }, "live_1.mp4")
        // A real mp4 of three 64×64 frames at 10 fps, so the page's metadata parse can succeed.
        SequenceEncoder.createSequenceEncoder(live, 10).apply {
            repeat(3) { encodeNativeFrame(Picture.create(64, 64, ColorSpace.RGB)) }
            finish()
        }
        // The file starts with a "snapshot-cover" value of 1000, and the test later expects it to
        // be rewritten.
        MetadataEditor.createFrom(live).apply { keyedMeta["snapshot-cover"] = MetaValue.createInt(1000); save(true) }
        ShadowMediaMetadataRetriever.addMetadata(live.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.path), ShadowMediaPlayer.MediaInfo(4000, 0))

        val album = openAlbum(true)
        // A live photo shows "LIVE" in the grid instead of a duration.
        assertEquals("LIVE", album.grid().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.album_grid_duration).text.toString())
        album.tapGridItem(0)
        val page = album.findViewById<PreviewViewPager>(R.id.album_preview_view_pager).getChildAt(0)
        val strip = page.findViewById<View>(R.id.live_select_ll)
        // The cover strip has ten children.
        assertEquals(10, (strip as android.view.ViewGroup).childCount)
        Thread.sleep(300) // the page parses the mp4's metadata on a thread of its own
        page.findViewById<TextureView>(R.id.texture_view).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        idle()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.live_select_sign).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.live_select_circle).visibility)

        // drag to three quarters of the strip and let go: the hint to set the cover appears
        val x = strip.width * 0.75f
        // A down and an up at the same point form a tap-like drag ending at x.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5f, 0))
        idle()
        val hint = page.findViewById<View>(R.id.live_select_hint)
        assertEquals(View.VISIBLE, hint.visibility)
        // Tapping the hint saves the cover. It shows the success toast, calls onSaveBitmap once
        // and rewrites the metadata in the mp4.
        hint.performClick()
        idle()
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        assertEquals(1, savedFrames.size)
        assertEquals(3000, MetadataEditor.createFrom(live).keyedMeta["snapshot-cover"]!!.int)

        // the host cannot save it as the phone's own live photo here, so the mp4 is copied
        album.findViewById<View>(R.id.album_preview_download).performClick()
        // Video rows land in the "video" table, path segment 1 of the video content URI.
        waitUntil("the download") { store.rows["video"] != null }
        assertEquals("live_1.mp4", store.rows["video"]!!.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test
    fun aLivePhotoWhoseMetadataCannotBeReadStillPreparesWithTheDefaultCover() {
        val live = File(File(app.getExternalFilesDir(null), "CCD").apply { mkdirs() }, "live_2.mp4")
        // Text instead of an mp4, so the metadata parse fails. The page must still show its cover
        // circle once the surface arrives.
        live.writeText("not an mp4")
        ShadowMediaMetadataRetriever.addMetadata(live.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.path), ShadowMediaPlayer.MediaInfo(4000, 0))

        val album = openAlbum(true)
        album.tapGridItem(0)
        val page = album.findViewById<PreviewViewPager>(R.id.album_preview_view_pager).getChildAt(0)
        Thread.sleep(300) // the page's metadata parse fails on its own thread
        page.findViewById<TextureView>(R.id.texture_view).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        idle()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.live_select_circle).visibility)
    }

    @Test
    fun importPicksPhotosOfOneKindFromTheMediaStoreAndHandsThemOver() {
        val resolver = app.contentResolver
        // Rows go through the resolver into FakeMediaStore, whose ids are shared across tables.
        // a.jpg gets 1, b.jpg 2 and c.mp4 3, hence images/media/2 for b.jpg below.
        for ((table, name) in listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "a.jpg",
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "b.jpg",
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "c.mp4",
        )) {
            resolver.insert(table, android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/Camera/$name")
                put(MediaStore.MediaColumns.WIDTH, 4000)
                put(MediaStore.MediaColumns.HEIGHT, 3000)
                // b.jpg has the only later time, 200, so it sorts first. The fake store ignores
                // sort orders, so the ordering comes from the album itself.
                put(MediaStore.MediaColumns.DATE_MODIFIED, if (name == "b.jpg") 200L else 100L)
            })
        }
        val album = openAlbum(false)
        val tabs = album.findViewById<TabLayout>(R.id.album_tab)
        // The import tabs come from the folder in the DATA path, "Camera", after the first
        // configured name.
        assertEquals(listOf("全部", "Camera"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(3, album.grid().adapter!!.itemCount)
        val confirm = album.findViewById<View>(R.id.album_confirm)
        // Confirming with nothing selected only shows a toast.
        confirm.performClick()
        assertEquals("请选择照片或视频", ShadowToast.getTextOfLatestToast())

        album.tapGridItem(0) // b.jpg, the newest
        // An image is already selected, so a video is refused with a toast.
        album.tapGridItem(2) // the video: another kind
        assertEquals("只能选择同一类型的照片或视频", ShadowToast.getTextOfLatestToast())
        album.tapGridItem(1)
        assertEquals(View.VISIBLE, album.grid().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.album_grid_check).visibility)
        Thread.sleep(450) // ClickHelper drops a second tap within 400 ms
        confirm.performClick()

        val picked = previews.single()
        // b.jpg comes before a.jpg, and its uri, modified time and type come from its store row.
        assertEquals(listOf("b.jpg", "a.jpg"), picked.map { it.name })
        assertEquals("content://media/external/images/media/2", picked[0].properUri.toString())
        assertEquals(200L, picked[0].modifiedTime)
        assertEquals(MediaData.MEDIA_TYPE_IMAGE, picked[0].mediaType)
        // Handing the selection over finishes the album.
        assertTrue(album.isFinishing)
    }

    @Test
    fun anEmptyAlbumSaysSoAndAnAlbumWithoutRequestCloses() {
        openAlbum(true)
        // With no captures the scan still finishes, and the album reports that it is empty.
        assertEquals("相册为空", ShadowToast.getTextOfLatestToast())
        Session.request = null
        // With Session.request cleared, an AlbumActivity built without EasyAlbum's launch finishes
        // during setup.
        assertTrue(Robolectric.buildActivity(AlbumActivity::class.java).setup().get().isFinishing)
    }
}
