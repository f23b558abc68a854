package com.velnetia.omocam.demo

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.engine.Camera2Engine
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.NoFilter
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.entity.Effect
import com.velnetia.omocam.entity.EffectItem
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.EasyAlbum
import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * This handles every click on the main camera screen. Capture delays and camera reopen calls run
 * on the shared timer, so anything cancelling that timer drops them too.
 */
class MainActivity : BaseActivity(), View.OnClickListener {
    companion object

    private lateinit var camera: CameraView

    /**
     * This is 1 when live photo was on at the moment video mode or the focus box forced it off.
     * Picture mode and closing the focus box turn it back on only in that case.
     */
    private var livePhotoState = 0

    private var livePhotoOpen = false

    private var shanguangdengOpen = false

    private var wanggexianOpen = false

    private var dingshiqiState = 0

    private var lastTimerIcon = 0

    var lastExpandEffect: Effect? = null

    /**
     * Shared by camera reopen calls, delayed captures and the recording clock. It is replaced
     * whenever recording stops.
     */
    private lateinit var timer: Timer

    private var delayTimer = 0L

    private var recordTime = 0L

    private lateinit var smallDengBlinkAnim: ObjectAnimator

    private lateinit var bigDengBlinkAnim: ObjectAnimator


    private lateinit var dialog: BottomSheetDialog

    private lateinit var adp_filter: BaseRecyclerViewAdapter<Filter>

    lateinit var adp_effect: BaseRecyclerViewAdapter<EffectItem>

    private var skipZoomChangedCb = false

    private var skipProgressCb = false

    private lateinit var filters: MutableList<List<Filter>>

    lateinit var currentFilter: Filter

    private lateinit var multiFilter: MultiFilter

    private var baoguangAuto = false
    private var zaodianAuto = false
    private var rouguangAuto = false
    private var sesanAuto = false
    private var anjiaoAuto = false
    private var sewenAuto = false

    /**
     * Seconds left in the capture countdown. While above 0, it blocks mode switching and new
     * captures.
     */
    private var remainingTime = 0L // 剩余时间

    override fun onClick(v: View) {
        when (v.id) {
            R.id.camera_switch_right -> {
                if (!camera.isOpened) {
                    return
                }
                if (camera.mode == Mode.VIDEO) {
                    return
                }
                // A running countdown blocks the switch, because the scheduled capture would
                // otherwise fire in video mode.
                if (camera.isTakingPicture || remainingTime > 0) {
                    return
                }

                // Switching modes in either direction resets the camera filter to NoFilter.
                camera.setFilter(NoFilter())
                camera.mode = Mode.VIDEO
                cameraSwitchIv.background = AppCompatResources.getDrawable(this, R.drawable.switch_vedio)
                deng.visibility = View.VISIBLE
                take.background = AppCompatResources.getDrawable(this, R.drawable.take_bg_video)

                // The live photo state is captured before it is forced off, so switching back to
                // picture mode can restore it.
                livePhotoState = if (livePhotoOpen) 1 else 0
                if (livePhotoState != 0) {
                    setLivePhotoOpen(false)
                    livePhoto.setImageResource(R.drawable.live_photo_close)
                }
                // delayTimer itself is kept. Only the icon shows dingshi_0 while in video mode,
                // and dingshiqiState lets picture mode restore the right icon. Delays other than
                // 2000, 5000 or 10000 map to 0.
                dingshiqiState = when (delayTimer) {
                    10000L -> 3
                    5000L -> 2
                    2000L -> 1
                    else -> 0
                }
                if (dingshiqiState > 0) {
                    dingshiqi.setImageResource(R.drawable.dingshi_0)
                }

                disable(selectPhoto)
                disable(livePhoto)
                // The focus box is closed on entering video mode. Unlike live photo, it is not
                // reopened on returning to picture mode.
                if (focusBox.visibility == View.VISIBLE) {
                    focusBox.close()
                    xiaokuangtu.setImageResource(R.drawable.focus_box_close)
                }
                disable(xiaokuangtu)
                disable(dingshiqi)
            }
            R.id.camera_switch_left -> {
                if (!camera.isOpened) {
                    return
                }
                if (camera.mode == Mode.PICTURE) {
                    return
                }
                if (camera.isTakingVideo) {
                    return
                }

                camera.setFilter(NoFilter())
                camera.mode = Mode.PICTURE
                cameraSwitchIv.background = AppCompatResources.getDrawable(this, R.drawable.switch_image)
                deng.visibility = View.GONE
                take.background = AppCompatResources.getDrawable(this, R.drawable.take_bg_image)

                enable(selectPhoto)
                enable(livePhoto)
                enable(xiaokuangtu)
                enable(dingshiqi)
                if (livePhotoState == 1) {
                    setLivePhotoOpen(true)
                    livePhoto.setImageResource(R.drawable.live_photo_open)
                }
                when (dingshiqiState) {
                    1 -> dingshiqi.setImageResource(R.drawable.dingshi_2)
                    2 -> dingshiqi.setImageResource(R.drawable.dingshi_5)
                    3 -> dingshiqi.setImageResource(R.drawable.dingshi_10)
                }
            }
            R.id.camera_id_tv -> {
                // The front camera has no lens or zoom-step switching here.
                if (camera.facing == Facing.FRONT) {
                    return
                }
                // When a lens switch is possible, the camera is closed and zoom reset before
                // switching, then reopened 300 ms later from the Timer thread.
                if (Camera2Engine.canSwitch(camera.facing)) {
                    camera.close()
                    camera.zoom = 0F
                    Camera2Engine.switchCamera(camera.facing)
                    // Any back camera index other than 0 or 1 is labelled "0.5".
                    cameraIdTv.text = when (Camera2Engine.currentBackCameraIdx) {
                        0 -> "1"
                        1 -> "2"
                        else -> "0.5"
                    }
                    focusBox.setCameraType(Camera2Engine.currentBackCameraIdx)
                    val task = object : TimerTask() {
                        override fun run() {
                            camera.open()
                        }
                    }
                    timer.schedule(task, 300)
                } else {
                    // Set before the zoom is changed from code. It is not cleared in this handler.
                    skipZoomChangedCb = true
                    // Without a lens switch, each tap cycles zoom through 0, 0.11111111 and
                    // 0.33333334, labelled "1", "2" and "4". Each threshold sits just below the
                    // step it guards, so a zoom already at a step moves on to the next one. For
                    // example, 0.11111111 is ≥ 0.101111114 and goes to 0.33333334, and anything at
                    // or above 0.32333335 wraps to 0.
                    if (camera.zoom < 0.101111114F) {
                        camera.zoom = 0.11111111F
                        cameraIdTv.text = "2"
                        return
                    }
                    if (camera.zoom >= 0.101111114F && camera.zoom < 0.32333335F) {
                        camera.zoom = 0.33333334F
                        cameraIdTv.text = "4"
                        return
                    }
                    camera.zoom = 0F
                    cameraIdTv.text = "1"
                }
            }
            R.id.xiaokuangtu -> {
                if (focusBox.visibility == View.VISIBLE) {
                    focusBox.close()
                    xiaokuangtu.setImageResource(R.drawable.focus_box_close)
                    showFadeText("", "小框构图", "关", R.drawable.focus_box_close)
                    if (livePhotoState == 1) {
                        setLivePhotoOpen(true)
                        livePhoto.setImageResource(R.drawable.live_photo_open)
                    }
                } else {
                    focusBox.open()
                    xiaokuangtu.setImageResource(R.drawable.focus_box_open)
                    showFadeText("", "小框构图", "开", R.drawable.focus_box_open)
                    // The focus box and live photo never stay on together. Opening the box turns
                    // live photo off and records whether it was on, and turning live photo on
                    // closes the box.
                    livePhotoState = if (livePhotoOpen) 1 else 0
                    if (livePhotoState != 0) {
                        setLivePhotoOpen(false)
                        livePhoto.setImageResource(R.drawable.live_photo_close)
                    }
                }
            }
            R.id.baoguang_btn -> {
                baoguangBtn.setImageResource(R.drawable.baoguang_enable)
                zaodianBtn.setImageResource(R.drawable.zaodian_disable)
                rouguang.setImageResource(R.drawable.rouguang_disable)
                sesan.setImageResource(R.drawable.sesan_disable)
                anjiao.setImageResource(R.drawable.anjiao_disable)
                sewen.setImageResource(R.drawable.sewen_disable)

                baoguang_ll.visibility = View.VISIBLE
                zaodian_ll.visibility = View.GONE
                rouguang_ll.visibility = View.GONE
                sesan_ll.visibility = View.GONE
                anjiao_ll.visibility = View.GONE
                sewen_ll.visibility = View.GONE

                showFadeText("", "曝光", "", R.drawable.baoguang)
            }
            R.id.baoguang_manual -> {
                baoguangAuto = true
                baoguang_manual.setImageResource(R.drawable.reset_close)
                currentFilter.setBaoguangValue(currentFilter.baoguang)
                // Exposure correction is baoguang × 4.86 and the seek bar shows baoguang × 10,
                // truncated. For example, baoguang 0.5 gives correction 2.43 and progress 5, and
                // -0.25 gives progress -2.
                camera.exposureCorrection = currentFilter.baoguang * 4.86f

                // The flag brackets the programmatic progress change, and each reset branch does
                // the same.
                skipProgressCb = true
                baoguang_seek.progress = (currentFilter.baoguang * 10f).toInt()
                skipProgressCb = false
            }
            R.id.zaodian_btn -> {
                baoguangBtn.setImageResource(R.drawable.baoguang_disable)
                zaodianBtn.setImageResource(R.drawable.zaodian_enable)
                rouguang.setImageResource(R.drawable.rouguang_disable)
                sesan.setImageResource(R.drawable.sesan_disable)
                anjiao.setImageResource(R.drawable.anjiao_disable)
                sewen.setImageResource(R.drawable.sewen_disable)

                baoguang_ll.visibility = View.GONE
                zaodian_ll.visibility = View.VISIBLE
                rouguang_ll.visibility = View.GONE
                sesan_ll.visibility = View.GONE
                anjiao_ll.visibility = View.GONE
                sewen_ll.visibility = View.GONE

                showFadeText("", "噪点", "", R.drawable.zaodian)
            }
            R.id.zaodian_manual -> {
                zaodianAuto = true
                zaodian_manual.setImageResource(R.drawable.reset_close)
                currentFilter.setZaodianValue(currentFilter.zaodian)
                currentFilterProvider.zaodianChanged(multiFilter, currentFilter.zaodian)

                skipProgressCb = true
                // The noise seek bar uses a ×100 scale, so zaodian 0.25 gives progress 25.
                zaodian_seek.progress = (currentFilter.zaodian * 100f).toInt()
                skipProgressCb = false
            }
            R.id.rouguang -> {
                baoguangBtn.setImageResource(R.drawable.baoguang_disable)
                zaodianBtn.setImageResource(R.drawable.zaodian_disable)
                rouguang.setImageResource(R.drawable.rouguang_enable)
                sesan.setImageResource(R.drawable.sesan_disable)
                anjiao.setImageResource(R.drawable.anjiao_disable)
                sewen.setImageResource(R.drawable.sewen_disable)

                baoguang_ll.visibility = View.GONE
                zaodian_ll.visibility = View.GONE
                rouguang_ll.visibility = View.VISIBLE
                sesan_ll.visibility = View.GONE
                anjiao_ll.visibility = View.GONE
                sewen_ll.visibility = View.GONE

                showFadeText("", "柔光", "", R.drawable.rouguang)
            }
            R.id.rouguang_manual -> {
                rouguangAuto = true
                rouguang_manual.setImageResource(R.drawable.reset_close)
                rouguang_dot.visibility = View.INVISIBLE
                currentFilter.setRouguangValue(currentFilter.rouguang)
                currentFilterProvider.rouguangChanged(multiFilter, currentFilter.rouguang)

                skipProgressCb = true
                rouguang_seek.progress = (currentFilter.rouguang * 10f).toInt()
                skipProgressCb = false
            }
            R.id.sesan -> {
                baoguangBtn.setImageResource(R.drawable.baoguang_disable)
                zaodianBtn.setImageResource(R.drawable.zaodian_disable)
                rouguang.setImageResource(R.drawable.rouguang_disable)
                sesan.setImageResource(R.drawable.sesan_enable)
                anjiao.setImageResource(R.drawable.anjiao_disable)
                sewen.setImageResource(R.drawable.sewen_disable)

                baoguang_ll.visibility = View.GONE
                zaodian_ll.visibility = View.GONE
                rouguang_ll.visibility = View.GONE
                sesan_ll.visibility = View.VISIBLE
                anjiao_ll.visibility = View.GONE
                sewen_ll.visibility = View.GONE

                showFadeText("", "色散", "", R.drawable.sesan)
            }
            R.id.sesan_manual -> {
                sesanAuto = true
                sesan_manual.setImageResource(R.drawable.reset_close)
                sesan_dot.visibility = View.INVISIBLE
                currentFilter.setSesanValue(currentFilter.sesan)
                currentFilterProvider.sesanChanged(multiFilter, currentFilter.sesan)

                skipProgressCb = true
                // toInt truncates, so sesan 0.03 × 333.33 ≈ 9.9999 gives progress 9, not 10.
                sesan_seek.progress = (currentFilter.sesan * 333.33f).toInt()
                skipProgressCb = false
            }
            R.id.anjiao -> {
                baoguangBtn.setImageResource(R.drawable.baoguang_disable)
                zaodianBtn.setImageResource(R.drawable.zaodian_disable)
                rouguang.setImageResource(R.drawable.rouguang_disable)
                sesan.setImageResource(R.drawable.sesan_disable)
                anjiao.setImageResource(R.drawable.anjiao_enable)
                sewen.setImageResource(R.drawable.sewen_disable)

                baoguang_ll.visibility = View.GONE
                zaodian_ll.visibility = View.GONE
                rouguang_ll.visibility = View.GONE
                sesan_ll.visibility = View.GONE
                anjiao_ll.visibility = View.VISIBLE
                sewen_ll.visibility = View.GONE

                showFadeText("", "暗角", "", R.drawable.anjiao)
            }
            R.id.anjiao_manual -> {
                anjiaoAuto = true
                anjiao_manual.setImageResource(R.drawable.reset_close)
                anjiao_dot.visibility = View.INVISIBLE
                currentFilter.setAnjiaoValue(currentFilter.anjiao)
                currentFilterProvider.anjiaoChanged(multiFilter, currentFilter.anjiao)

                skipProgressCb = true
                anjiao_seek.progress = (currentFilter.anjiao * 10f).toInt()
                skipProgressCb = false
            }
            R.id.sewen -> {
                baoguangBtn.setImageResource(R.drawable.baoguang_disable)
                zaodianBtn.setImageResource(R.drawable.zaodian_disable)
                rouguang.setImageResource(R.drawable.rouguang_disable)
                sesan.setImageResource(R.drawable.sesan_disable)
                anjiao.setImageResource(R.drawable.anjiao_disable)
                sewen.setImageResource(R.drawable.sewen_enable)

                baoguang_ll.visibility = View.GONE
                zaodian_ll.visibility = View.GONE
                rouguang_ll.visibility = View.GONE
                sesan_ll.visibility = View.GONE
                anjiao_ll.visibility = View.GONE
                sewen_ll.visibility = View.VISIBLE

                showFadeText("", "色温", "", R.drawable.sewen)
            }
            R.id.sewen_manual -> {
                sewenAuto = true
                sewen_manual.setImageResource(R.drawable.reset_close)
                sewen_dot.visibility = View.INVISIBLE
                currentFilter.setSewenValue(currentFilter.sewen)
                currentFilterProvider.sewenChanged(multiFilter, currentFilter.sewen)

                skipProgressCb = true
                sewen_seek.progress = (currentFilter.sewen * 10f).toInt()
                skipProgressCb = false
            }
            R.id.chongzhi -> {
                chongzhi_ll.visibility = View.VISIBLE
                showFadeText("", "重置", "", R.drawable.chongzhi)
            }
            R.id.chongzhi_confirm -> {
                chongzhi_ll.visibility = View.GONE
                chongzhi()
            }
            R.id.chongzhi_cancel -> {
                chongzhi_ll.visibility = View.GONE
            }
            R.id.live_photo -> {
                // The icon and fade text follow the old value. The flag is flipped after this
                // if/else.
                if (livePhotoOpen) {
                    livePhoto.setImageResource(R.drawable.live_photo_close)
                    showFadeText("", "实况拍摄", "关", R.drawable.live_photo_close)
                } else {
                    livePhoto.setImageResource(R.drawable.live_photo_open)
                    showFadeText("", "实况拍摄", "开", R.drawable.live_photo_open)
                    if (focusBox.visibility == View.VISIBLE) {
                        focusBox.close()
                        xiaokuangtu.setImageResource(R.drawable.focus_box_close)
                    }
                }
                setLivePhotoOpen(!livePhotoOpen)

                // This runs after the toggle, so the stored "closed" flag is the inverse of the
                // new state.
                SPUtil.lastLivePhotoClosed = !livePhotoOpen
            }
            R.id.shanguangdeng -> {
                if (shanguangdengOpen) {
                    shanguangdeng.setImageResource(R.drawable.shanguangdeng_close)
                    showFadeText("", "闪光灯", "关", R.drawable.shanguangdeng_close)
                } else {
                    shanguangdeng.setImageResource(R.drawable.shanguangdeng_open)
                    showFadeText("", "闪光灯", "开", R.drawable.shanguangdeng_open)
                }
                shanguangdengOpen = !shanguangdengOpen

                SPUtil.lastShanguangdengOpened = shanguangdengOpen
                // The torch is applied immediately only in video mode on the back camera. In
                // picture mode the flag takes effect at capture time.
                if (camera.mode == Mode.VIDEO) {
                    if (camera.facing == Facing.BACK) {
                        if (Camera2Engine.shouldToggleTorch()) {
                            Camera2Engine.toggleTorch(shanguangdengOpen)
                        } else {
                            camera.flash = if (shanguangdengOpen) Flash.TORCH else Flash.OFF
                        }
                    }
                }
            }
            R.id.wanggexian -> {
                if (wanggexianOpen) {
                    camera.grid = Grid.OFF
                    showFadeText("", "网格图", "关", R.drawable.wanggexian)
                } else {
                    // The grid colour is white at alpha 0x80, so half transparent.
                    camera.setGridColor(Color.parseColor("#80FFFFFF"))
                    camera.grid = Grid.DRAW_3X3
                    showFadeText("", "网格图", "开", R.drawable.wanggexian)
                }
                wanggexianOpen = !wanggexianOpen

                SPUtil.lastWanggexianOpened = wanggexianOpen
            }
            R.id.dingshiqi -> {
                // The countdown cycles 0 → 2000 → 5000 → 10000 → 0 ms. Any other value matches no
                // branch and stays unchanged.
                when (delayTimer) {
                    0L -> {
                        delayTimer = 2000L
                        dingshiqi.setImageResource(R.drawable.dingshi_2)
                        showFadeText("", "倒计时", "2s", R.drawable.dingshi_2)
                        lastTimerIcon = R.drawable.dingshi_2
                    }
                    2000L -> {
                        delayTimer = 5000L
                        dingshiqi.setImageResource(R.drawable.dingshi_5)
                        showFadeText("", "倒计时", "5s", R.drawable.dingshi_5)
                        lastTimerIcon = R.drawable.dingshi_5
                    }
                    5000L -> {
                        delayTimer = 10000L
                        dingshiqi.setImageResource(R.drawable.dingshi_10)
                        showFadeText("", "倒计时", "10s", R.drawable.dingshi_10)
                        lastTimerIcon = R.drawable.dingshi_10
                    }
                    10000L -> {
                        delayTimer = 0L
                        dingshiqi.setImageResource(R.drawable.dingshi_0)
                        showFadeText("", "倒计时", "关", R.drawable.dingshi_0)
                        lastTimerIcon = R.drawable.dingshi_0
                    }
                }
            }
            R.id.qianhouzhi -> {
                // The camera is closed before facing and zoom change and reopened 500 ms later
                // from the Timer thread.
                camera.close()
                camera.facing = if (camera.facing == Facing.FRONT) Facing.BACK else Facing.FRONT
                camera.zoom = 0f
                // 重置曝光
                camera.exposureCorrection = currentFilter.baoguang * 4.86f
                skipProgressCb = true
                baoguang_seek.progress = (currentFilter.baoguang * 10f).toInt()
                skipProgressCb = false
                Camera2Engine.resetCamera()
                if (shanguangdengOpen) {
                    if (camera.mode == Mode.VIDEO) {
                        if (Camera2Engine.shouldToggleTorch()) {
                            // The torch is only touched when the engine handles it. It is turned
                            // on when the new facing is BACK and off when it is FRONT.
                            Camera2Engine.toggleTorch(camera.facing == Facing.BACK)
                        }
                    }
                }
                // The label goes back to "1" because zoom was reset to 0.
                cameraIdTv.text = "1"
                val task = object : TimerTask() {
                    override fun run() {
                        camera.open()
                    }
                }
                timer.schedule(task, 500)
                showFadeText("", "前后置转换", "", R.drawable.qianhouzhi)
                SPUtil.lastFrontCameraUsed = camera.facing == Facing.FRONT
            }
            R.id.qiehuafu -> {
                camera.close()
                // resizeCamera runs at 300 ms on the view's thread, between the close and the
                // reopen at 500 ms.
                camera.postDelayed({ resizeCamera() }, 300)
                val task = object : TimerTask() {
                    override fun run() {
                        camera.open()
                    }
                }
                timer.schedule(task, 500)
            }

            R.id.select_filter -> {
                if (!actionOrRequestPermissions(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        "我们将使用相机和录音权限来拍摄照片和视频，以及为您的照片应用滤镜"
                    )
                ) {
                    return
                }
                // 按类型分组
                filters = ArrayList()
                filters.add(Constant.filterList)
                filters.add(Constant.filterList.filter { item -> item.type.contains("富士") })
                filters.add(Constant.filterList.filter { item -> item.type.contains("梦核") })
                filters.add(Constant.filterList.filter { item -> item.type.contains("古早") })
                filters.add(Constant.filterList.filter { item -> item.type.contains("冷白皮") })

                for (i in 0 until filters.size) {
                        // Favourites move to the front, and each part keeps its original order.
                        // For example, [A, B*, C, D*] becomes [B*, D*, A, C].
                        val collections = filters[i].partition { item -> item.shoucang }
                        filters[i] = collections.first + collections.second
                }
                // The dialog always opens on the full list.
                adp_filter.data = filters[0]

                // Effect items are rebuilt collapsed on each open, so lastExpandEffect is cleared
                // to match.
                adp_effect.data = Constant.effectList.map { item -> EffectItem(item.type, item.icon, false) }
                lastExpandEffect = null
                dialog.show()

            }
            R.id.select_photo -> {
                // Android 13 (TIRAMISU) and later use the per-media read permissions. Older
                // versions use READ_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!actionOrRequestPermissions(
                            arrayOf(
                                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
                            ),
                            "我们将使用外部存储权限，以便将拍摄的照片保存到相册，或是从相册中导入照片并应用滤镜"
                        )
                    ) {
                        return
                    }
                } else {
                    if (!actionOrRequestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            "我们将使用外部存储权限，以便将拍摄的照片保存到相册，或是从相册中导入照片并应用滤镜"
                        )
                    ) {
                        return
                    }
                }
                prepareEasyAlbum()
                EasyAlbum.from(this).start(false) { _ -> }
            }
            R.id.take -> {
                if (!actionOrRequestPermissions(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        "我们将使用相机和录音权限来拍摄照片和视频，以及为您的照片应用滤镜"
                    )
                ) {
                    return
                }
                // A vip filter blocks every capture for non-vip users and opens the pay screen
                // instead.
                if (currentFilter.vip && !SPUtil.isVip) {
                    startActivity(Intent(this, PayActivity::class.java))
                    return
                }
                if (camera.mode == Mode.PICTURE) {
                    if (camera.isTakingPicture) return
                    if (camera.isTakingVideo || remainingTime > 0) return

                    // If the engine toggles the torch, it is lit only on the back camera.
                    // Otherwise Flash.TORCH is set for either facing.
                    if (Camera2Engine.shouldToggleTorch()) {
                        if (shanguangdengOpen && camera.facing == Facing.BACK) {
                            Camera2Engine.toggleTorch(true)
                        }
                    } else {
                        if (shanguangdengOpen) {
                            camera.flash = Flash.TORCH
                        }
                    }
                    val handler = Handler(Looper.getMainLooper())
                    // The countdown runs in whole seconds: delayTimer 5000 gives remainingTime 5,
                    // shown as 5s, 4s, 3s, 2s, 1s once a second. It stops at 0, which unblocks
                    // mode switching and new captures.
                    remainingTime = delayTimer / 1000
                    val runnable = object : Runnable {
                        override fun run() {
                            if (remainingTime > 0) {
                                showFadeText("", "倒计时", "${remainingTime}s", lastTimerIcon)
                                remainingTime--
                                handler.postDelayed(this, 1000)
                            }
                        }
                    }
                    handler.post(runnable)

                    var extraDelay = 0L
                    // extraDelay is 200 ms only on the path where Flash.TORCH was set above and
                    // live photo is off. With live photo on, or when the engine toggles the torch
                    // itself, the capture fires exactly at delayTimer.
                    if (!Camera2Engine.shouldToggleTorch()) {
                        if (shanguangdengOpen && !livePhotoOpen) {
                            extraDelay = 200L
                        }
                    }
                    val task = object : TimerTask() {
                        override fun run() {
                            flashScreen()
                            cameraVibrate()
                            if (livePhotoOpen) {
                                // The TimerTask runs off the main thread, so the live photo UI
                                // runnable is posted to the UI thread.
                                runOnUiThread(LivePhotoStartRunnable(this@MainActivity))
                                val dir = File(getExternalFilesDir(null), currentFilter.name)
                                if (!dir.exists()) dir.mkdirs()
                                // The live clip is capped at 2000 ms. Clips and videos go under
                                // the app's external files dir in a folder named after the current
                                // filter. The timestamp in each file name keeps successive
                                // captures apart.
                                camera.takeVideoSnapshot(File(dir, "live_${System.currentTimeMillis()}.mp4"), 2000)
                            } else {
                                camera.takePictureSnapshot()
                            }
                        }
                    }
                    // The capture fires on the Timer thread after delayTimer plus extraDelay. For
                    // example, a 2000 ms countdown with extraDelay fires at 2200 ms, a little
                    // after the countdown reaches 0.
                    timer.schedule(task, delayTimer + extraDelay)
                } else {
                    // The button is disabled for 2 s so a quick second tap cannot stop or restart
                    // recording.
                    take.isEnabled = false
                    take.postDelayed({ take.isEnabled = true }, 2000)
                    if (camera.isTakingVideo) {
                        camera.stopVideo()
                        // Cancelling drops every task on this Timer, including the recording clock
                        // and any pending camera.open or delayed capture. A cancelled Timer
                        // rejects new schedules with IllegalStateException, so it is replaced at
                        // once.
                        timer.cancel()
                        timer = Timer()
                        smallDengBlinkAnim.pause()
                        bigDengBlinkAnim.pause()
                        cameraRecord.visibility = View.GONE
                        enable(qianhouzhi)
                        listOf<View>(
                            baoguangBtn, zaodianBtn, rouguang, sesan, anjiao, sewen
                        ).forEach { enable(it) }
                        listOf<SeekBar>(
                            baoguang_seek, zaodian_seek, rouguang_seek, sesan_seek, anjiao_seek, sewen_seek
                        ).forEach { it.isEnabled = true }
                        listOf<View>(
                            baoguang_manual, zaodian_manual, rouguang_manual, sesan_manual, anjiao_manual, sewen_manual
                        ).forEach { it.isEnabled = true }
                        xiangce.isEnabled = true
                    } else {
                        val dir = File(getExternalFilesDir(null), currentFilter.name)
                        if (!dir.exists()) dir.mkdirs()
                        val file = File(dir, "video_${System.currentTimeMillis()}" + ".mp4")
                        camera.takeVideoSnapshot(file)
                        runOnUiThread { cameraRecordTv.text = "00:00:00" }
                        recordTime = 0L
                        // The clock starts at 1000 ms and ticks every 1000 ms on the Timer thread.
                        // For example, recordTime 3725000 gives 3725 s, which shows as 01:02:05.
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                recordTime += 1000
                                val seconds = recordTime / 1000
                                val hours = seconds / 3600
                                val minutes = (seconds % 3600) / 60
                                val remainingSeconds = seconds % 60
                                val time = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds)
                                runOnUiThread { cameraRecordTv.text = time }
                            }
                        }, 1000, 1000)
                        smallDengBlinkAnim.start()
                        bigDengBlinkAnim.start()
                        cameraRecord.visibility = View.VISIBLE

                        // These controls must match the lists re-enabled in the stop branch, or
                        // some stay disabled after recording.
                        disable(qianhouzhi)
                        listOf<View>(
                            baoguangBtn, zaodianBtn, rouguang, sesan, anjiao, sewen
                        ).forEach { disable(it) }
                        listOf<SeekBar>(
                            baoguang_seek, zaodian_seek, rouguang_seek, sesan_seek, anjiao_seek, sewen_seek
                        ).forEach { it.isEnabled = false }
                        listOf<View>(
                            baoguang_manual, zaodian_manual, rouguang_manual, sesan_manual, anjiao_manual, sewen_manual
                        ).forEach { it.isEnabled = false }
                        xiangce.isEnabled = false
                    }
                }
            }
            R.id.main_setting -> {
                startActivity(Intent(this, SettingActivity::class.java))
            }
            R.id.main_vip -> {
                // The pay screen opens only for users who are not vip.
                if (!SPUtil.isVip) {
                    startActivity(Intent(this, PayActivity::class.java))
                }
            }
        }
    }
}
