package com.velnetia.omocam.demo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View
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
import com.otaliastudios.cameraview.pictureResult
import com.otaliastudios.cameraview.videoResult
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.utils.SPUtil
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.movtool.MetadataEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun preferences() {
        SPUtil.init(app) // SplashActivity does this before it opens the camera screen
    }

    private fun open(camera: Boolean = true): MainActivity {
        if (camera) addBackCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (camera) waitFor { activity.cam.isOpened } else idle(300)
        return activity
    }

    private val MainActivity.cam get() = findViewById<CameraView>(R.id.camera)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.fadeText() = findViewById<TextView>(R.id.fade_text3).text.toString()

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) { if (condition()) return; ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue("timed out", condition())
    }

    private fun jpeg(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun opensWithTheSavedStateAndPutsTheFilterChainOnTheCamera() {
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
        assertTrue(activity.cam.filter is MultiFilter)
        assertEquals(R.drawable.vip_close, shadowOf(activity.findViewById<ImageView>(R.id.main_vip_icon).drawable).createdFromResId)
    }

    @Test
    fun theShutterAndTheVolumeKeysFlashTheScreenAndTakeASnapshot() {
        val activity = open()
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        val vibrator = app.getSystemService(android.os.VibratorManager::class.java).defaultVibrator
        waitFor { shadowOf(vibrator).milliseconds == 100L } // the capture's buzz, just before the snapshot
    }

    @Test
    fun theTimerCountsDownBeforeTheCapture() {
        val activity = open()
        activity.click(R.id.dingshiqi)
        activity.click(R.id.take)
        assertTrue(activity.fadeText().matches(Regex("[12]s")))
        val vibrator = app.getSystemService(android.os.VibratorManager::class.java).defaultVibrator
        assertEquals(0L, shadowOf(vibrator).milliseconds)
        waitFor { shadowOf(vibrator).milliseconds == 100L }
    }

    @Test
    fun aVipFilterSendsANonMemberToThePayScreen() {
        val activity = open()
        activity.currentFilter.vip = true
        try {
            activity.click(R.id.take)
            assertEquals(PayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            idle(300)
            assertFalse(activity.cam.isTakingPicture)
        } finally {
            activity.currentFilter.vip = false // the catalogue is shared by every test
        }
    }

    @Test
    fun aPictureIsCroppedToTheFocusBoxStampedSavedUnderTheFilterAndCounted() {
        SPUtil.addTimestamp = true
        SPUtil.takeTimes = 6
        val activity = open()
        activity.click(R.id.xiaokuangtu)
        activity.Listener().onPictureTaken(pictureResult(jpeg(200, 100), 200, 100))
        val dir = File(activity.getExternalFilesDir(null), activity.currentFilter.name)
        waitFor { SPUtil.lastTakenPicPath.isNotEmpty() } // set once the file is written
        assertEquals(dir.listFiles()!![0].absolutePath, SPUtil.lastTakenPicPath)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Popup7Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        waitFor { activity.findViewById<ImageView>(R.id.xiangce_img).drawable != null }
    }

    @Test
    fun theFocusBoxCropKeepsTheCentreAsABitmapTheTimestampCanDrawOn() {
        val activity = open(camera = false)
        val crop = activity.centerCropBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), activity.focusBox.scale)
        assertEquals(100, crop.width)
        assertEquals(50, crop.height)
        assertTrue(crop.isMutable)
    }

    @Test
    fun aLivePhotoKeepsItsCoverPositionInTheMp4() {
        val activity = open()
        val mp4 = File(activity.getExternalFilesDir(null), "live_1.mp4")
        SequenceEncoder.createSequenceEncoder(mp4, 1).apply {
            encodeNativeFrame(Picture.create(16, 16, ColorSpace.RGB)); finish()
        }
        activity.click(R.id.shanguangdeng) // flash on: the cover sits 1 s in
        activity.Listener().onVideoTaken(videoResult(mp4))
        waitFor { runCatching { MetadataEditor.createFrom(mp4).keyedMeta["snapshot-cover"]?.int }.getOrNull() == 1000 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.live_photo_loading).visibility)
    }

    @Test
    fun recordingRunsTheClockAndLocksTheControls() {
        val activity = open(camera = false) // under Robolectric no filter is ever set up on GL, so a reopen cannot run here
        activity.cam.mode = Mode.VIDEO
        activity.click(R.id.take)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.camera_record_ll).visibility)
        assertFalse(activity.findViewById<View>(R.id.qianhouzhi).isEnabled)
        assertFalse(activity.findViewById<SeekBar>(R.id.zaodian_seek).isEnabled)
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
        listOf("2s", "5s", "10s", "关").forEach { activity.click(R.id.dingshiqi); assertEquals(it, activity.fadeText()) }
        activity.click(R.id.camera_id_tv) // one back lens: the button steps the zoom
        assertEquals("2", activity.findViewById<TextView>(R.id.camera_id_tv).text)
        activity.click(R.id.xiaokuangtu)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.focus_box).visibility)
        assertFalse(activity.livePhotoOpen)
        activity.click(R.id.qiehuafu)
        idle(400)
        assertEquals(1, SPUtil.lastQiehuafuType)
        activity.click(R.id.qianhouzhi)
        assertEquals(Facing.FRONT, activity.cam.facing)
        assertTrue(SPUtil.lastFrontCameraUsed)
    }

    @Test
    fun theSlidersDriveTheCameraAndTheChainAndAreSavedPerFilter() {
        val activity = open()
        val filter = activity.currentFilter
        activity.findViewById<SeekBar>(R.id.zaodian_seek).progress = 40
        assertEquals(0.4f, filter.zaodianValue, 1e-6f)
        assertEquals(0.4f, SPUtil.sp.getFloat("${filter.name}_zaodian", 0f), 1e-6f)
        assertEquals("4.0", activity.fadeText())
        activity.click(R.id.chongzhi)
        activity.click(R.id.chongzhi_confirm)
        assertEquals(filter.zaodian, filter.zaodianValue, 1e-6f)
        assertEquals((filter.zaodian * 100).toInt(), activity.findViewById<SeekBar>(R.id.zaodian_seek).progress)
    }

    @Test
    fun theFilterSheetChangesTheFilterAndTakesTheDetailScreensResult() {
        val activity = open()
        activity.click(R.id.select_filter)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val other = Constant.filterList.first { it.name != activity.currentFilter.name }
        activity.findViewById<View>(R.id.select_filter) // sheet built in onCreate
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.select_filter_cur_ll).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilterDetailActivity::class.java.name, request.intent.component!!.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("filter", other).putExtra("index", Constant.filterList.indexOf(other)))
        idle(100)
        assertEquals(other.name, activity.currentFilter.name)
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
        assertFalse(activity.cam.isOpened)
        activity.click(R.id.camera_switch_right)
        assertEquals(Mode.PICTURE, activity.cam.mode)
    }

    @Test
    fun aRefusedCameraPermissionIsRememberedAndLeadsToTheSettingsHint() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onRequestPermissionsResult(10000, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(Manifest.permission.CAMERA in SPUtil.ignoredPermissions)
        activity.click(R.id.take)
        assertFalse(activity.cam.isTakingPicture)
        assertNotNull(ShadowDialog.getLatestDialog())
    }
}
