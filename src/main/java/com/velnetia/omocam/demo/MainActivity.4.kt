package com.velnetia.omocam.demo

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.filters.LutFilter
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.GlobalConfig
import com.velnetia.omocam.utils.LutEncryptUtil
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.EffectView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val PERMISSION_SUCCESS = 0
    }

    private var cameraWidth = 0
    private var cameraHeight = 0
    private var qiehuafuType = 0
    private lateinit var camera: CameraView
    private var cameraReady = false
    //flash 当前闪光灯开启状态
    private var shanguangdengOpen = false
    //网格线 当前网格线开启状态
    private var wanggexianOpen = false

    private lateinit var currentFilter: Filter

    var currentEffect = Constant.effectList[0]

    /**
     * Every assignment, even of the same value, rebuilds the effect view, and it reads camera, so
     * this must not be set before camera is assigned.
     */
    var currentSubEffect = 0
        set(value) {
            field = value
            EffectView.setEffectView(this, currentEffect, value, camera, getQiehuafuType())
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only sets favourites on the shared filter list; saved names with no matching filter are
        // skipped and no mark is cleared here.
        for (filter in SPUtil.shoucangList) {
            Constant.filterList.find { filter == it.name }?.shoucang = true
        }
        // Falls back to the first filter when the saved name is missing.
        currentFilter = Constant.filterList.find { SPUtil.lastFilter == it.name } ?: Constant.filterList[0]
        val bitmap = LutEncryptUtil.loadLutBitmap(this, currentFilter.lutName)
        // A null bitmap leaves the current LUT in place.
        if (bitmap != null) {
            LutFilter.setBitmap(bitmap)
        }
        camera = findViewById(R.id.camera)
        // Once laid out, apply margins matching the selected aspect ratio
        camera.post {
            // The first measured size is kept, so later runs still use the full view size rather
            // than an already trimmed one.
            if (cameraWidth == 0) {
                cameraWidth = camera.width
            }
            if (cameraHeight == 0) {
                cameraHeight = camera.height
            }
            val params = getFocusBox().layoutParams as ViewGroup.MarginLayoutParams
            when (getQiehuafuType()) {
                1 -> {
                    // Integer math with height scaled first: width 1080 and height 1440 give
                    // 1440*9/16 = 810, so 135 on each side.
                    val margin = (cameraWidth - cameraHeight * 9 / 16) / 2
                    params.leftMargin = margin
                    params.rightMargin = margin
                }
                2 -> {
                    // Trims top and bottom to a square: height 1440 and width 1080 give 180 each;
                    // other types keep the existing margins.
                    val margin = (cameraHeight - cameraWidth) / 2
                    params.topMargin = margin
                    params.bottomMargin = margin
                }
            }
            camera.layoutParams = params
        }
        if (SPUtil.lastFrontCameraUsed) {
            camera.setFacing(Facing.FRONT)
        }
        if (SPUtil.lastWanggexianOpened) {
            wanggexianOpen = true
            camera.setGridColor(Color.parseColor("#80FFFFFF"))
            camera.setGrid(Grid.DRAW_3X3)
        }
        actionOrRequestPermissions(arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ), "我们将使用相机和录音权限来拍摄照片和视频，以及为您的照片应用滤镜", PERMISSION_SUCCESS) {
            // Camera is bound to the lifecycle only once both permissions are granted.
            camera.setLifecycleOwner(this)
            camera.addCameraListener(Listener())
            camera.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE)
            cameraReady = true
        }
        actionOrRequestPermissions(arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
        ), request = PERMISSION_SUCCESS) {
            // Without login the VIP flag is always cleared.
            if (SPUtil.isLogin) { lifecycleScope.launch(Dispatchers.Main, block = onCreateLoginBlock(this)) }else{ SPUtil.isVip = false }
            checkUpdate()
            checkPopups()
        }
        initView()
        createBottomSheetDialog()
        if (SPUtil.lastLivePhotoClosed) {
            setLivePhotoOpen(false)
            livePhoto.setImageResource(R.drawable.live_photo_close)
        }
        if (SPUtil.lastShanguangdengOpened) {
            shanguangdengOpen = true
            shanguangdeng.setImageResource(R.drawable.shanguangdeng_open)
        }
        GlobalConfig.clearCacheFiles()
    }

    override fun onResume() {
        super.onResume()
        if (take.isEnabled.not()) {
            take.isEnabled = true
        }
        // Refreshed on each resume so VIP changes made elsewhere show up.
        vipIcon.setImageResource(if (SPUtil.isVip) R.drawable.vip_open else R.drawable.vip_close)
    }

}
