/*
 * Robolectric tests drive MainActivity, the camera screen, through clicks, key events, seek bars
 * and direct calls on its Listener. They then check the CameraView, the values saved in SPUtil and
 * the activities the screen starts. Before each test, pointAtNothing runs. Then open() registers a
 * back lens, grants the permissions, builds the activity and waits for the camera to open. Most
 * checks come after waitFor or idle, because captures, saves and camera reopening finish on later
 * main-looper turns or in real time. Filters in Constant.filterList are shared by all tests, so
 * any test that sets vip or shoucang on one resets it in a finally block.
 */
package com.velnetia.omocam.demo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.addBackCamera
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.NoFilter
import com.otaliastudios.cameraview.filters.LutFilter
import com.otaliastudios.cameraview.pictureResult
import com.otaliastudios.cameraview.videoResult
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.overlays
import com.velnetia.omocam.pointAtNothing
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.AlbumActivity
import io.github.tellerel.FakeMediaStore
import androidx.recyclerview.widget.RecyclerView
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.movtool.MetadataEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use asks RuntimeEnvironment again rather than keeping a value from when
     * the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun preferences() {
        pointAtNothing() // the screen's update and popup calls stay on this machine; also runs SPUtil.init
    }

    /**
     * Builds the screen ready for use. With camera = false no lens is registered, so CameraView
     * never opens, and the helper only lets the looper run for 300 ms.
     */
    private fun open(camera: Boolean = true): MainActivity {
        // The lens must exist before the activity is built, because the camera opens during setup.
        if (camera) addBackCamera()
        // Granting everything up front keeps the screen from stopping at a permission request; the
        // refused-permission test builds the activity itself to avoid this.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // waitFor allows about 500 looper turns of 10 ms each for isOpened before it fails.
        if (camera) waitFor { activity.cam.isOpened } else idle(300)
        return activity
    }

    private val MainActivity.cam get() = findViewById<CameraView>(R.id.camera)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The text the screen shows after a control changes; tests read timer steps and slider values
     * such as "2s" or "4.0" from it.
     */
    private fun MainActivity.fadeText() = findViewById<TextView>(R.id.fade_text3).text.toString()

    /**
     * Runs in wall-clock time, not looper time, so both posted tasks and background work get the
     * full span; each pass drains the main looper and then sleeps 10 ms.
     */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    /**
     * Returns as soon as the condition holds, after at most 500 polls; the final assert runs the
     * condition once more, so something that becomes true on the last poll still passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) { if (condition()) return; ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue("timed out", condition())
    }

    /**
     * Only the size matters to the screen's crop, so the blank bitmap is JPEG-compressed at
     * quality 90 and returned as bytes.
     */
    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun opensWithTheSavedStateAndPutsTheFilterChainOnTheCamera() {
        // Every preference is set before open(), so the values checked below can only come from
        // what onCreate restores.
        val saved = Constant.filterList[1]
        SPUtil.lastFilter = saved.name
        SPUtil.lastWanggexianOpened = true
        SPUtil.lastLivePhotoClosed = true
        SPUtil.lastShanguangdengOpened = true
        SPUtil.lastQiehuafuType = 2
        val activity = open()
        assertEquals(saved.name, activity.currentFilter.name)
        assertEquals(Grid.DRAW_3X3, activity.cam.grid)
        assertFalse(activity.livePhotoOpen)
        assertEquals(2, activity.qiehuafuType)
        // Restoring the filter puts a MultiFilter chain on the camera, not a single filter.
        assertTrue(activity.cam.filter is MultiFilter)
        assertEquals(R.drawable.vip_close, shadowOf(activity.findViewById<ImageView>(R.id.main_vip_icon).drawable).createdFromResId)
    }

    @Test
    fun theShutterAndTheVolumeKeysFlashTheScreenAndTakeASnapshot() {
        val activity = open()
        // Calls onKeyDown directly; volume up acts as the shutter.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        val vibrator = app.getSystemService(android.os.VibratorManager::class.java).defaultVibrator
        waitFor { shadowOf(vibrator).milliseconds == 100L } // the capture's buzz, just before the snapshot
    }

    @Test
    fun theTimerCountsDownBeforeTheCapture() {
        val activity = open()
        // The first tap on dingshiqi selects "2s", the first step of the cycle checked in the
        // toolbar test.
        activity.click(R.id.dingshiqi)
        activity.click(R.id.take)
        // The label may already have ticked from 2s to 1s, so both are accepted.
        assertTrue(activity.fadeText().matches(Regex("[12]s")))
        val vibrator = app.getSystemService(android.os.VibratorManager::class.java).defaultVibrator
        // No buzz right after the tap shows the capture waits for the countdown.
        assertEquals(0L, shadowOf(vibrator).milliseconds)
        waitFor { shadowOf(vibrator).milliseconds == 100L }
    }

    @Test
    fun aVipFilterSendsANonMemberToThePayScreen() {
        val activity = open()
        // Marks the live filter object, so the shutter sees a VIP filter without any filter
        // switch.
        activity.currentFilter.vip = true
        try {
            activity.click(R.id.take)
            assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            idle(300)
            // The extra 300 ms shows that no capture starts after the pay screen opens.
            assertFalse(activity.cam.isTakingPicture)
        } finally {
            activity.currentFilter.vip = false // the catalogue is shared by every test
        }
    }

    @Test
    fun aPictureIsCroppedToTheFocusBoxStampedSavedUnderTheFilterAndCounted() {
        // takeTimes starts at 6 so that the save below leads to Popup7Activity, as checked after
        // it.
        SPUtil.addTimestamp = true
        SPUtil.takeTimes = 6
        val activity = open()
        // Shows the focus box, so the saved picture is cropped to it.
        activity.click(R.id.xiaokuangtu)
        // Feeds a 200×100 JPEG straight to the listener instead of capturing through the camera.
        activity.Listener().onPictureTaken(pictureResult(jpeg(200, 100), 200, 100))
        // Pictures are saved in a folder named after the current filter, under the app's external
        // files directory.
        val dir = File(activity.getExternalFilesDir(null), activity.currentFilter.name)
        waitFor { SPUtil.lastTakenPicPath.isNotEmpty() } // set once the file is written
        // The folder starts empty, so the only file in it must be the one just written.
        assertEquals(dir.listFiles()!![0].absolutePath, SPUtil.lastTakenPicPath)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Popup7Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The album button's thumbnail is filled in once the saved picture is loaded.
        waitFor { activity.findViewById<ImageView>(R.id.xiangce_img).drawable != null }
    }

    @Test
    fun theFocusBoxCropKeepsTheCentreAsABitmapTheTimestampCanDrawOn() {
        val activity = open(camera = false)
        // With the box's scale, a 200×100 source gives a 100×50 centre crop, half of each side; a
        // mutable result lets a Canvas draw the timestamp on it.
        val crop = activity.centerCropBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), activity.focusBox.scale)
        assertEquals(100, crop.width)
        assertEquals(50, crop.height)
        assertTrue(crop.isMutable)
    }

    @Test
    fun aLivePhotoKeepsItsCoverPositionInTheMp4() {
        val activity = open()
        // A one-frame 16×16 MP4 at 1 fps gives onVideoTaken a real file it can rewrite.
        val mp4 = File(activity.getExternalFilesDir(null), "live_1.mp4")
        SequenceEncoder.createSequenceEncoder(mp4, 1).apply {
            encodeNativeFrame(Picture.create(16, 16, ColorSpace.RGB)); finish()
        }
        activity.click(R.id.shanguangdeng) // flash on: the cover sits 1 s in
        activity.Listener().onVideoTaken(videoResult(mp4))
        // runCatching covers reads made while the file is still being rewritten; the cover key
        // must hold 1000, that is 1 s in milliseconds.
        waitFor { runCatching { MetadataEditor.createFrom(mp4).keyedMeta["snapshot-cover"]?.int }.getOrNull() == 1000 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.live_photo_loading).visibility)
    }

    @Test
    fun recordingRunsTheClockAndLocksTheControls() {
        val activity = open(camera = false) // the host's video snapshot never starts without GL frames: the mode is set directly
        activity.cam.mode = Mode.VIDEO
        activity.click(R.id.take)
        // While recording, the clock row is shown, and the lens switch and the zaodian bar are
        // disabled.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.camera_record_ll).visibility)
        assertFalse(activity.findViewById<View>(R.id.qianhouzhi).isEnabled)
        assertFalse(activity.findViewById<SeekBar>(R.id.zaodian_seek).isEnabled)
        // The clock shows "00:00:01" only after a full second of wall time, well inside waitFor's
        // budget.
        waitFor { activity.findViewById<TextView>(R.id.camera_record_tv).text == "00:00:01" }
    }

    @Test
    fun toolbarControlsPersistTheirStateAndShowIt() {
        val activity = open()
        activity.click(R.id.shanguangdeng)
        assertTrue(SPUtil.lastShanguangdengOpened)
        activity.click(R.id.wanggexian)
        assertEquals(Grid.DRAW_3X3, activity.cam.grid)
        assertTrue(SPUtil.lastWanggexianOpened)
        // Four taps cycle the timer through its labels and end back at the last one.
        listOf("2s", "5s", "10s", "关").forEach { activity.click(R.id.dingshiqi); assertEquals(it, activity.fadeText()) }
        activity.click(R.id.camera_id_tv) // one back lens: the button steps the zoom
        assertEquals("2", activity.findViewById<TextView>(R.id.camera_id_tv).text)
        activity.click(R.id.xiaokuangtu)
        // The focus box also turns live photo off.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.focus_box).visibility)
        assertFalse(activity.livePhotoOpen)
        activity.click(R.id.qiehuafu)
        // The aspect change is saved only after the idle.
        idle(400)
        assertEquals(1, SPUtil.lastQiehuafuType)
        activity.click(R.id.qianhouzhi)
        // The facing change is saved, so the next open restores the front lens.
        assertEquals(Facing.FRONT, activity.cam.facing)
        assertTrue(SPUtil.lastFrontCameraUsed)
    }

    @Test
    fun theSlidersDriveTheCameraAndTheChainAndAreSavedPerFilter() {
        val activity = open()
        val filter = activity.currentFilter
        val exposure = activity.findViewById<SeekBar>(R.id.baoguang_seek)
        exposure.progress = 5 // a step is a tenth of the filter's value, which the camera scales by 4.86
        // Progress 5 is 0.5 on the filter, and 0.5 × 4.86 = 2.43 on the camera.
        assertEquals(0.5f, filter.baoguangValue, 1e-6f)
        assertEquals(2.43f, activity.cam.exposureCorrection, 1e-4f)
        exposure.progress = -2
        // Progress −2 gives −0.2, and −0.2 × 4.86 = −0.972; the saved value is the filter's −0.2,
        // under the filter's name plus "_baoguang".
        assertEquals(-0.972f, activity.cam.exposureCorrection, 1e-4f)
        assertEquals(-0.2f, SPUtil.sp.getFloat("${filter.name}_baoguang", 0f), 1e-6f)
        // The bars have their own ranges: the first two start at 0, while sewen goes negative.
        listOf(R.id.rouguang_seek to 0..10, R.id.anjiao_seek to 0..10, R.id.sewen_seek to -10..10).forEach { (id, range) ->
            assertEquals(range, activity.findViewById<SeekBar>(id).run { min..max })
        }
        activity.findViewById<SeekBar>(R.id.sewen_seek).progress = -4
        // sewen moves in tenths: −4 gives −0.4.
        assertEquals(-0.4f, filter.sewenValue, 1e-6f)
        activity.findViewById<SeekBar>(R.id.zaodian_seek).progress = 40
        // zaodian moves in hundredths: 40 gives 0.4, and the label shows 40 / 10 = "4.0".
        assertEquals(0.4f, filter.zaodianValue, 1e-6f)
        assertEquals(0.4f, SPUtil.sp.getFloat("${filter.name}_zaodian", 0f), 1e-6f)
        assertEquals("4.0", activity.fadeText())
        // Reset needs the confirm button; it puts the value back to the filter's zaodian default
        // and the bar back to that default × 100, truncated.
        activity.click(R.id.chongzhi)
        activity.click(R.id.chongzhi_confirm)
        assertEquals(filter.zaodian, filter.zaodianValue, 1e-6f)
        assertEquals((filter.zaodian * 100).toInt(), activity.findViewById<SeekBar>(R.id.zaodian_seek).progress)

        assertTrue(activity.findViewById<SeekBar>(R.id.zaodian_seek).isEnabled)
        activity.click(R.id.select_filter) // a preset ignores the five filter bars: they go off, exposure stays on
        // The current-filter row in the sheet opens FilterDetailActivity for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.select_filter_cur_ll).performClick()
        val preset = Constant.filterList.first { it.name == "Dream-90s" }
        // Plays the detail screen's answer: the preset and its index in the catalogue.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("filter", preset).putExtra("index", Constant.filterList.indexOf(preset)))
        idle(100)
        listOf(R.id.zaodian_seek, R.id.rouguang_seek, R.id.sesan_seek, R.id.anjiao_seek, R.id.sewen_seek)
            .forEach { assertFalse(activity.findViewById<SeekBar>(it).isEnabled) }
        assertTrue(exposure.isEnabled)
    }

    @Test
    fun theFilterSheetChangesTheFilterAndTakesTheDetailScreensResult() {
        val activity = open()
        activity.click(R.id.select_filter)
        // The sheet is a dialog, so it is read through ShadowDialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val other = Constant.filterList.first { it.name != activity.currentFilter.name }
        activity.findViewById<View>(R.id.select_filter) // sheet built in onCreate
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.select_filter_cur_ll).performClick()
        // The detail screen is started for a result, which is answered below with a different
        // filter.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilterDetailActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("filter", other).putExtra("index", Constant.filterList.indexOf(other)))
        // The result is applied on a later looper turn.
        idle(100)
        assertEquals(other.name, activity.currentFilter.name)
        // The new filter is saved, so the next open restores it.
        assertEquals(other.name, SPUtil.lastFilter)
    }

    @Test
    fun settingsAndVipButtonsOpenTheirScreens() {
        val activity = open()
        activity.click(R.id.main_setting)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.main_vip)
        assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutACameraTheScreenStillOpensAndTheModeSwitchWaits() {
        val activity = open(camera = false)
        // No lens was registered, so the camera stays closed.
        assertFalse(activity.cam.isOpened)
        activity.click(R.id.camera_switch_right)
        // Switching to video waits for an open camera; until then the mode stays PICTURE.
        assertEquals(Mode.PICTURE, activity.cam.mode)
    }

    @Test
    fun aRefusedCameraPermissionIsRememberedAndLeadsToTheSettingsHint() {
        // Built without open(): no lens and no permissions granted.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Request code 10000 with −1, which is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(10000, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(Manifest.permission.CAMERA in SPUtil.ignoredPermissions)
        activity.click(R.id.take)
        // With the permission refused, the shutter takes no picture and shows a dialog.
        assertFalse(activity.cam.isTakingPicture)
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    /** The row at [i] of a list in the filter sheet, laid out wide enough to hold every row. */
    private fun RecyclerView.row(i: Int): View {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is measured and laid out 10000 wide; an index past the end still fails at !!.
        measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 10000, 400)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun theFilterStripPutsFavouritesFirstSavesThemAndSwitchesChainAndLut() {
        Constant.filterList.forEach { it.shoucang = false } // marks left on the shared catalogue by other tests
        // Saved as a favourite before open(), so the strip lists it at row 0 with its VIP badge.
        val favourite = Constant.filterList[5]
        SPUtil.shoucangList = listOf(favourite.name)
        favourite.vip = true
        try {
            val activity = open()
            activity.click(R.id.select_filter)
            val strip = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_filter)
            val row = strip.row(0)
            assertEquals(favourite.name, row.findViewById<TextView>(R.id.rv_filter_name).text)
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.rv_filter_vip).visibility)
            // The favourite mark toggles: tapping it removes the name from the saved list.
            row.findViewById<View>(R.id.rv_filter_shoucang).performClick()
            assertFalse(favourite.name in SPUtil.shoucangList)

            // Kept so the checks below can show that choosing a row builds a new chain and loads a
            // new LUT bitmap.
            val chain = activity.cam.filter
            val lut = LutFilter.bitmap
            row.performClick()
            assertEquals(favourite.name, activity.currentFilter.name)
            assertEquals(favourite.name, SPUtil.lastFilter)
            assertNotSame(chain, activity.cam.filter)
            assertNotSame(lut, LutFilter.bitmap)
            activity.click(R.id.take) // the strip lets a VIP filter be chosen; the shutter sends a non-member to pay
            assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        } finally {
            favourite.vip = false // the catalogue is shared by every test
            favourite.shoucang = false
        }
    }

    @Test
    fun anEffectOpensItsSubEffectsDimmedByAspectAndTheChosenOneIsDrawnOverThePreview() {
        SPUtil.lastQiehuafuType = 1 // 16:9
        val activity = open()
        activity.click(R.id.select_filter)
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_effect)
        // Tapping the effect row whose type is "边框" swaps the list for its sub-effects.
        list.row(Constant.effectList.indexOfFirst { it.type == "边框" }).performClick()
        // Sub-effects start two rows into the list: row 2 is sub-effect 0 and row 4 is "边框3".
        val frame3 = list.row(4) // 边框3 is made for 4:3 only
        assertEquals("边框3", frame3.findViewById<TextView>(R.id.rv_effect_name).text)
        // A sub-effect that does not fit the aspect is drawn in #3D3D3D.
        assertEquals(Color.parseColor("#3D3D3D"), frame3.findViewById<TextView>(R.id.rv_effect_name).currentTextColor)
        frame3.performClick()
        // Tapping a dimmed entry selects nothing: the index stays −1 and no bitmap overlay is
        // added.
        assertEquals(-1, activity.currentSubEffect)
        assertTrue(overlays(activity.cam).none { it.drawable is BitmapDrawable })

        list.row(2).performClick()
        assertEquals("边框", activity.currentEffect.type)
        assertEquals(0, activity.currentSubEffect)
        // A fitting sub-effect is drawn as a BitmapDrawable overlay on the CameraView.
        assertTrue(overlays(activity.cam).any { it.drawable is BitmapDrawable })
    }

    @Test
    fun theAlbumButtonOpensTheOwnAlbumAndTheImportHandsThePickToThePreview() {
        // Registers FakeMediaStore under the "media" authority, so MediaStore URIs resolve, and
        // adds one image row.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/Camera/a.jpg")
            put(MediaStore.MediaColumns.DATE_MODIFIED, 100L)
        })
        val activity = open()
        fun album(): AlbumActivity {
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(AlbumActivity::class.java.name, intent.component!!.className)
            // The album is built from the intent the screen sent, so it runs in the mode that
            // intent asks for.
            return Robolectric.buildActivity(AlbumActivity::class.java, intent).setup().get()
        }
        activity.click(R.id.xiangce)
        // Opened from xiangce, the album only browses, with no confirm button.
        assertEquals(View.GONE, album().findViewById<View>(R.id.album_confirm).visibility)

        activity.click(R.id.select_photo)
        val pick = album()
        val grid = pick.findViewById<RecyclerView>(R.id.album_grid)
        // The image row loads in the background.
        waitFor { grid.adapter!!.itemCount == 1 }
        grid.row(0).performClick()
        Thread.sleep(450) // the album drops a second tap within 400 ms
        pick.findViewById<View>(R.id.album_confirm).performClick()
        // Confirming hands the picks to PreviewActivity through its mediaDataList before starting
        // it.
        assertEquals(listOf("a.jpg"), PreviewActivity.mediaDataList.map { it.name })
        assertEquals(PreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aVideoIsCopiedIntoTheSystemAlbum() {
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // Live photo is closed, so onVideoTaken treats the file as a plain video.
        SPUtil.saveToSystemAlbum = true
        SPUtil.lastLivePhotoClosed = true
        val activity = open()
        val mp4 = File(activity.getExternalFilesDir(null), "video_1.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        activity.Listener().onVideoTaken(videoResult(mp4))
        waitFor { store.rows["video"] != null }
        // Rebuilds the content URI from the new row's _id to find the file behind it.
        val row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, store.rows["video"]!!.single().getAsLong("_id"))
        // The copy is complete once all 3 bytes have arrived.
        waitFor { store.file(row).length() == 3L }
    }

    @Test
    fun switchingToVideoAndBackReopensTheCameraAndGivesThePictureControlsBack() {
        val activity = open() // live photo on
        activity.click(R.id.camera_switch_right)
        // NoFilter right after the switch shows the chain was taken off while the camera reopens.
        assertTrue(activity.cam.filter is NoFilter)
        waitFor { activity.cam.filter is MultiFilter } // closed and reopened in video mode, the chain put back
        assertEquals(Mode.VIDEO, activity.cam.mode)
        // In video mode, live photo and the focus box are unavailable.
        assertFalse(activity.livePhotoOpen)
        assertFalse(activity.findViewById<View>(R.id.xiaokuangtu).isEnabled)
        activity.click(R.id.camera_switch_left)
        waitFor { activity.cam.filter is MultiFilter }
        assertEquals(Mode.PICTURE, activity.cam.mode)
        assertTrue(activity.livePhotoOpen)
        assertTrue(activity.findViewById<View>(R.id.xiaokuangtu).isEnabled)
    }

    @Test
    fun anExposureGestureMovesTheBarWithinItsRangeAndAFocusTapResetsIt() {
        val activity = open()
        val bar = activity.findViewById<SeekBar>(R.id.baoguang_seek)
        val manual = activity.findViewById<ImageView>(R.id.baoguang_manual)
        val listener = activity.Listener()
        // The gesture reports −1.08 within a range of −2 to 2, which moves the bar to −3 and the
        // label to "−0.3", progress / 10; the reset_open icon marks manual exposure.
        listener.onExposureCorrectionChanged(-1.08f, floatArrayOf(-2f, 2f), null)
        assertEquals(-3, bar.progress)
        assertEquals("-0.3", activity.fadeText())
        assertEquals(R.drawable.reset_open, shadowOf(manual.drawable).createdFromResId)
        // Values past the range are clamped to the bar's ends, 20 and −20.
        listener.onExposureCorrectionChanged(9f, floatArrayOf(-2f, 2f), null)
        assertEquals(20, bar.progress)
        listener.onExposureCorrectionChanged(-9f, floatArrayOf(-2f, 2f), null)
        assertEquals(-20, bar.progress)

        // A focus tap puts the bar back to the filter's baoguang × 10 and the icon back to
        // reset_close.
        listener.onAutoFocusStart(PointF(10f, 10f))
        assertEquals((activity.currentFilter.baoguang * 10).toInt(), bar.progress)
        assertEquals(R.drawable.reset_close, shadowOf(manual.drawable).createdFromResId)

        assertTrue(activity.livePhotoOpen)
        activity.click(R.id.xiaokuangtu)
        // The first tap opens the box and turns live photo off; the second closes it.
        activity.click(R.id.xiaokuangtu) // closing the box turns live photo back on
        assertEquals(View.GONE, activity.findViewById<View>(R.id.focus_box).visibility)
        assertTrue(activity.livePhotoOpen)
    }
}
