/*
 * Runs the camera screen: once camera and microphone permission exist it wires a CameraView to a
 * Listener, and keeps one selected Filter whose FilterProvider builds the MultiFilter drawn on the
 * preview. Six seek bars edit that filter's values: the baoguang bar drives the camera's exposure
 * correction, and the other five call the provider's change methods on multiFilter. Every button
 * goes through the single onClick switch, and captures come back through Listener callbacks that
 * hand the result to a save task on the IO dispatcher. The state the handlers share is
 * currentFilter, multiFilter, the six auto flags and skipProgressCb. skipProgressCb must be true
 * while code, not the user, writes a bar's progress. Toggles, the last filter and the aspect type
 * are kept in SPUtil, so they survive restarts.
 */
package com.velnetia.omocam.demo

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.text.Layout.Alignment
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.engine.fork.Camera2Engine
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.NoFilter
import com.otaliastudios.cameraview.filters.GaussBlur2Filter
import com.otaliastudios.cameraview.filters.GaussBlurFilter
import com.otaliastudios.cameraview.filters.LutFilter
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.otaliastudios.cameraview.overlay.OverlayLayout
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.entity.Effect
import com.velnetia.omocam.entity.EffectItem
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.entity.FilterProvider
import com.velnetia.omocam.entity.Popup
import com.velnetia.omocam.entity.Update
import com.velnetia.omocam.entity.filterProviderMap
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.utils.GlobalConfig
import com.velnetia.omocam.utils.LivePhoto
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.LutEncryptUtil
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.AdDialog
import com.velnetia.omocam.view.CircleLoadingView
import com.velnetia.omocam.view.EffectView
import com.velnetia.omocam.view.FocusBoxView
import com.velnetia.omocam.view.ScrollLayoutManager
import com.velnetia.omocam.view.timestamp.Timestamp
import io.github.tellerel.EasyAlbum
import io.github.tellerel.MediaData
import io.github.tellerel.Utils
import io.github.tellerel.interfaces.FilterPreviewCallback
import io.github.tellerel.ui.ClickHelper
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jcodec.movtool.MetadataEditor

/**
 * Implements View.OnClickListener so that one onClick method can serve every button registered in
 * initView. Camera work runs on several threads: TimerTask bodies run on a Timer thread and post
 * UI changes with runOnUiThread, while file scanning and saving run in lifecycleScope on
 * Dispatchers.IO.
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * REQUEST and NO_REQUEST are the two values for the request argument of
     * actionOrRequestPermissions. REQUEST_PERMISSION and REQUEST_SETTING are the request codes
     * that the two result callbacks match on. PERMISSION_SUCCESS has the same value as NO_REQUEST,
     * so a caller that passes it gets no settings prompt for a permission that was refused before.
     */
    companion object {
        private const val NO_REQUEST = 0
        private const val REQUEST = 1

        //权限请求
        private const val REQUEST_PERMISSION = 10000

        //权限设置
        private const val REQUEST_SETTING = 10001
        private const val PERMISSION_SUCCESS = 0
        private const val TAG = "MainActivity"
    }

    /**
     * Set once in createBottomSheetDialog and called by requestLauncher with the filter and index
     * returned from FilterDetailActivity. It stays null until the bottom sheet has been built, and
     * the launcher's ?.invoke then does nothing.
     */
    private var activityResultCb: ((filter: Filter?, index: Int?) -> Unit)? = null

    // UI
    internal val cameraPreview by lazy { findViewById<ImageView>(R.id.camera_preview) }
    private val flashView by lazy { findViewById<View>(R.id.flash_view) }
    private val cameraCard by lazy { findViewById<ConstraintLayout>(R.id.camera_card_cl) }
    /**
     * Same as the by-lazy findViewById fields, but through the generic lazyFind helper declared
     * below. The view is looked up on first access, so it must not be read before setContentView
     * runs in onCreate.
     */
    internal val focusBox by lazyFind<FocusBoxView>(R.id.focus_box)

    // 调节页面
    private val baoguang_ll by lazy { findViewById<LinearLayout>(R.id.baoguang_ll) }
    private val zaodian_ll by lazy { findViewById<LinearLayout>(R.id.zaodian_ll) }
    private val rouguang_ll by lazy { findViewById<LinearLayout>(R.id.rouguang_ll) }
    private val sesan_ll by lazy { findViewById<LinearLayout>(R.id.sesan_ll) }
    private val anjiao_ll by lazy { findViewById<LinearLayout>(R.id.anjiao_ll) }
    private val sewen_ll by lazy { findViewById<LinearLayout>(R.id.sewen_ll) }
    private val baoguang_seek by lazy { findViewById<SeekBar>(R.id.baoguang_seek) }
    private val zaodian_seek by lazy { findViewById<SeekBar>(R.id.zaodian_seek) }
    private val rouguang_seek by lazy { findViewById<SeekBar>(R.id.rouguang_seek) }
    private val sesan_seek by lazy { findViewById<SeekBar>(R.id.sesan_seek) }
    private val anjiao_seek by lazy { findViewById<SeekBar>(R.id.anjiao_seek) }
    private val sewen_seek by lazy { findViewById<SeekBar>(R.id.sewen_seek) }
    /**
     * Each of these icons shows reset_open while its value differs from the current filter's
     * default, and reset_close once the value is back at the default. Clicking one calls onClick,
     * which restores that one value.
     */
    private val baoguang_manual by lazy { findViewById<ImageView>(R.id.baoguang_manual) }
    private val zaodian_manual by lazy { findViewById<ImageView>(R.id.zaodian_manual) }
    private val rouguang_manual by lazy { findViewById<ImageView>(R.id.rouguang_manual) }
    private val sesan_manual by lazy { findViewById<ImageView>(R.id.sesan_manual) }
    private val anjiao_manual by lazy { findViewById<ImageView>(R.id.anjiao_manual) }
    private val sewen_manual by lazy { findViewById<ImageView>(R.id.sewen_manual) }
    /**
     * Only four rows have a dot, and there is none for baoguang or zaodian. A dot turns VISIBLE on
     * the first user change of its bar and INVISIBLE on reset, and a filter switch or camera open
     * sets it from a comparison with the default.
     */
    private val rouguang_dot by lazy { findViewById<ImageView>(R.id.rouguang_dot) }
    private val sesan_dot by lazy { findViewById<ImageView>(R.id.sesan_dot) }
    private val anjiao_dot by lazy { findViewById<ImageView>(R.id.anjiao_dot) }
    private val sewen_dot by lazy { findViewById<ImageView>(R.id.sewen_dot) }

    private val toolbox_ll by lazy { findViewById<LinearLayout>(R.id.toolbox_ll) }
    private val selectPhoto by lazy { findViewById<ImageView>(R.id.select_photo) }
    internal val livePhoto by lazy { findViewById<ImageView>(R.id.live_photo) }
    private val shanguangdeng by lazy { findViewById<ImageView>(R.id.shanguangdeng) }
    private val rouguang by lazy { findViewById<ImageView>(R.id.rouguang) }
    private val sesan by lazy { findViewById<ImageView>(R.id.sesan) }
    private val qianhouzhi by lazy { findViewById<ImageView>(R.id.qianhouzhi) }
    private val xiaokuangtu by lazy { findViewById<ImageView>(R.id.xiaokuangtu) }
    private val anjiao by lazy { findViewById<ImageView>(R.id.anjiao) }
    private val sewen by lazy { findViewById<ImageView>(R.id.sewen) }
    private val dingshiqi by lazy { findViewById<ImageView>(R.id.dingshiqi) }
    private val qiehuafu by lazy { findViewById<ImageView>(R.id.qiehuafu) }
    private val wanggexian by lazy { findViewById<ImageView>(R.id.wanggexian) }
    private val chongzhi by lazy { findViewById<ImageView>(R.id.chongzhi) }
    /**
     * The two live-photo indicators are internal so that code outside this class can reach them.
     * onVideoTaken hides both when a live clip arrives.
     */
    internal val livePhotoLoading by lazy { findViewById<CircleLoadingView>(R.id.live_photo_loading) }
    internal val livePhotoHint by lazy { findViewById<ImageView>(R.id.live_photo_hint) }

    private val chongzhi_ll by lazy { findViewById<LinearLayout>(R.id.chongzhi_ll) }
    private val chongzhi_cancel by lazy { findViewById<CardView>(R.id.chongzhi_cancel) }
    private val chongzhi_confirm by lazy { findViewById<TextView>(R.id.chongzhi_confirm) }

    private val take by lazy { findViewById<ImageView>(R.id.take) }
    private val deng by lazy { findViewById<ImageView>(R.id.deng) }
    private val selectFilter by lazy { findViewById<ImageView>(R.id.select_filter) }
    private val selectFilterImg by lazy { findViewById<ImageView>(R.id.select_filter_img) }
    private val xiangce by lazy { findViewById<ImageView>(R.id.xiangce) }
    /**
     * Shows the album thumbnail. initView fills it from the newest saved file through
     * loadXiangceBitmap or loadXiangceFile.
     */
    internal val xiangceImg by lazy { findViewById<ImageView>(R.id.xiangce_img) }
    private val baoguangBtn by lazy { findViewById<ImageView>(R.id.baoguang_btn) }
    private val cameraIdTv by lazy { findViewById<TextView>(R.id.camera_id_tv) }
    private val zaodianBtn by lazy { findViewById<ImageView>(R.id.zaodian_btn) }
    private val vip by lazy { findViewById<FrameLayout>(R.id.main_vip) }
    private val vipIcon by lazy { findViewById<ImageView>(R.id.main_vip_icon) }
    private val setting by lazy { findViewById<FrameLayout>(R.id.main_setting) }
    private val cameraSwitchIv by lazy { findViewById<ImageView>(R.id.camera_switch_iv) }
    private val cameraSwitchLeft by lazy { findViewById<View>(R.id.camera_switch_left) }
    private val cameraSwitchRight by lazy { findViewById<View>(R.id.camera_switch_right) }
    private val cameraRecord by lazy { findViewById<LinearLayout>(R.id.camera_record_ll) }
    private val cameraRecordIv by lazy { findViewById<ImageView>(R.id.camera_record_iv) }
    /**
     * Written once a second by the recording TimerTask, through runOnUiThread because that task
     * runs on the Timer thread.
     */
    internal val cameraRecordTv by lazy { findViewById<TextView>(R.id.camera_record_tv) }
    private val fade_ll by lazy { findViewById<LinearLayout>(R.id.fade_ll) }
    private val fade_text1 by lazy { findViewById<TextView>(R.id.fade_text1) }
    private val fade_text2 by lazy { findViewById<TextView>(R.id.fade_text2) }
    private val fade_text3 by lazy { findViewById<TextView>(R.id.fade_text3) }
    private val fade_icon by lazy { findViewById<ImageView>(R.id.fade_icon) }

    // 各调节参数默认是否为自动
    private var baoguangAuto = true
    /**
     * Each auto flag starts true. The first change the user makes on its bar clears it, and the
     * manual button, chongzhi or a filter switch sets it back to true. The flags only decide
     * whether that first change must flip the reset icon and dot.
     */
    private var zaodianAuto = true
    private var rouguangAuto = true
    private var sesanAuto = true
    private var anjiaoAuto = true
    private var sewenAuto = true

    /**
     * The setter reads currentFilter, whose backing field is lateinit, so assigning this before
     * currentFilter is set throws UninitializedPropertyAccessException. onCreate sets the filter
     * first for this reason. For a filter outside the four names, both blur enables follow the new
     * value. For example, turning live photo off under any other filter turns both blurs off.
     */
    internal var livePhotoOpen = true
        private set(value) {
            field = value
            // The Dream and ditto filters keep the blur passes on regardless of live photo
            if (arrayOf("Dream-00s", "Dream-90s", "Dream-98s", "ditto").contains(currentFilter.name)) {
                if (value) {
                    GaussBlurFilter.enable = true
                    GaussBlur2Filter.enable = true
                }
            } else {
                GaussBlurFilter.enable = value
                GaussBlur2Filter.enable = value
            }

        }

    /**
     * Reads always come from SPUtil.lastQiehuafuType, so the stored backing field is never read
     * and the value survives restarts. The setter keeps the current sub-effect if it supports the
     * new type: assigning currentSubEffect to itself reruns its setter and so redraws EffectView.
     * Otherwise it falls back to the first effect with no sub-effect. currentEffect is set before
     * currentSubEffect so that the setter already sees the new effect.
     */
    internal var qiehuafuType = 0
        get() = SPUtil.lastQiehuafuType
        private set(value) {
            field = value
            SPUtil.lastQiehuafuType = value
            if (currentSubEffect == -1 || currentEffect.subAspects[currentSubEffect].contains(value)) {
                currentSubEffect = currentSubEffect
            } else {
                currentEffect = Constant.effectList[0]
                currentSubEffect = -1
            }
        }

    /**
     * The live filter chain. It is replaced by currentFilterProvider.filter whenever the camera
     * opens or a new filter is chosen. The provider's change methods then edit it in place, and
     * camera.filter receives it.
     */
    private var multiFilter: MultiFilter = MultiFilter()
    var currentEffect: Effect = Constant.effectList[0]
    /**
     * -1 means no sub-effect. Every assignment calls EffectView.setEffectView with camera, which
     * is lateinit, so the setter must not run before onCreate assigns camera.
     */
    var currentSubEffect = -1
        set(value) {
            field = value
            EffectView.setEffectView(this, currentEffect, value, camera, qiehuafuType)
        }

    private lateinit var currentFilterValue: Filter

    /**
     * The setter persists the name in SPUtil.lastFilter. For the four named filters it makes sure
     * both blurs are on. For other filters it turns them off only when live photo is also off. For
     * example, switching from ditto to another filter with live photo on leaves the blurs on.
     */
    internal var currentFilter: Filter
        get() = currentFilterValue
        private set(value) {
            currentFilterValue = value
            SPUtil.lastFilter = value.name
            if (arrayOf("Dream-00s", "Dream-90s", "Dream-98s", "ditto").contains(value.name)) {
                if (GaussBlurFilter.enable.not()) {
                    GaussBlurFilter.enable = true
                    GaussBlur2Filter.enable = true
                }
            } else {
                if (!livePhotoOpen && GaussBlurFilter.enable) {
                    GaussBlurFilter.enable = false
                    GaussBlur2Filter.enable = false
                }
            }
        }

    /**
     * Looked up by name on every read. The !! throws NullPointerException for a filter name that
     * has no entry in filterProviderMap, so every filter that can be selected needs a provider.
     */
    private val currentFilterProvider: FilterProvider
        get() = filterProviderMap[currentFilter.name]!!

    /**
     * One Timer shared by camera reopen tasks, delayed shots and the recording clock. Stopping a
     * video cancels it and puts a new one in its place, because a cancelled java.util.Timer throws
     * IllegalStateException on schedule. Cancelling also drops any task still waiting on the old
     * timer.
     */
    private var timer = Timer()
    /**
     * Holds the countdown icon that matches delayTimer. The countdown runnable in the take branch
     * shows it on each tick.
     */
    private var lastTimerIcon: Int = R.drawable.dingshi_0

    /**
     * Registered as a field initializer so that it exists before the activity reaches STARTED,
     * which registerForActivityResult requires. Results other than RESULT_OK are ignored. With no
     * data intent, both filter and index arrive null, and createBottomSheetDialogUpdate then does
     * nothing.
     */
    private val requestLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val data = it.data
            val filter = data?.getParcelableExtra<Filter>("filter")
            val index = data?.getIntExtra("index", -1)
            activityResultCb?.invoke(filter, index)
        }
    }

    /**
     * Filled from the camera's first layout, and only while still 0. Later aspect changes
     * therefore compute their margins from that first full size rather than from a view that
     * margins have already shrunk.
     */
    private var cameraWidth = 0
    private var cameraHeight = 0
    private lateinit var camera: CameraView
    /**
     * Becomes true once setLifecycleOwner and the Listener have been attached to the camera.
     * onActivityResult checks it so that it does not attach a second Listener.
     */
    private var cameraReady = false
    //flash 当前闪光灯开启状态
    private var shanguangdengOpen = false
    //网格线 当前网格线开启状态
    private var wanggexianOpen = false

    //是否静默改变进度条，如果为true则不执行滤镜渲染
    private var skipProgressCb = false

    // 小闪光灯动画
    private lateinit var smallDengBlinkAnim: ObjectAnimator
    private lateinit var bigDengBlinkAnim: ObjectAnimator
    private lateinit var fade_in: Animation
    private lateinit var fade_out_500: Animation
    private lateinit var fade_out_1000: Animation

    /**
     * Records whether live photo was on (1) or off (0) at the moment video mode or the focus box
     * forced it off. Leaving either one turns live photo back on only when this is 1.
     */
    private var livePhotoState = 0

    /**
     * Set from delayTimer when video mode starts: 2000, 5000 and 10000 ms map to 1, 2 and 3, and
     * anything else maps to 0. Only the icon uses it, because video mode hides the countdown icon
     * while delayTimer itself keeps its value.
     */
    private var dingshiqiState = 0

    /**
     * Cleared each time the filter sheet opens, so that no effect row starts expanded.
     */
    var lastExpandEffect: Effect? = null

    /**
     * Countdown before a photo, in ms. The dingshiqi button cycles it through 0, 2000, 5000, 10000
     * and back to 0.
     */
    private var delayTimer = 0L

    /**
     * Recording length in ms. Only the recording TimerTask adds to it, 1000 per tick, and starting
     * a recording sets it back to 0.
     */
    private var recordTime = 0L

    private lateinit var dialog: BottomSheetDialog

    private lateinit var adp_filter: BaseRecyclerViewAdapter<Filter>

    lateinit var adp_effect: BaseRecyclerViewAdapter<EffectItem>

    /**
     * Set just before code changes the zoom, so that the next onZoomChanged leaves the lens label
     * alone. That callback clears it again, so it covers exactly one callback.
     */
    private var skipZoomChangedCb = false

    /**
     * Five lists whose positions match the sheet's tab positions: all filters, then four type
     * groups. They are rebuilt each time the sheet opens, and the tab listener reads them, so the
     * tabs must not be used before the first open.
     */
    private lateinit var filters: MutableList<List<Filter>>

    /**
     * Seconds left on the photo countdown. While it is above 0, both the video mode switch and a
     * new shot are refused.
     */
    private var remainingTime = 0L // 剩余时间

    /**
     * Assigned in createBottomSheetDialog. createBottomSheetDialogUpdate scrolls rv_filter to the
     * chosen index.
     */
    private lateinit var rv_filter: RecyclerView
    private lateinit var rv_effect: RecyclerView

    private lateinit var updateDialog: androidx.appcompat.app.AlertDialog
    private lateinit var updateView: View
    private lateinit var update_close: ImageView
    private lateinit var update_code: TextView
    private lateinit var update_btn: Button
    private lateinit var update_cancel: TextView
    private lateinit var update_new: TextView
    private lateinit var update_text: TextView

    /**
     * timestampStyle is null exactly when no timestamp view is attached to the camera.
     * onCameraOpened compares it with Timestamp.currentStyle to decide whether the overlay must be
     * built again.
     */
    private lateinit var timestamp: TextView
    private var timestampStyle: Timestamp.TimestampStyle? = null

    /**
     * Generic form of the by-lazy findViewById fields, used where the view's type is given as a
     * type argument.
     */
    private fun <T : View> lazyFind(id: Int) = lazy { findViewById<T>(id) }

    /**
     * Both helpers cast to ImageView, so any other view type throws ClassCastException. Every
     * caller in this class passes ImageViews only.
     */
    private fun enable(view: View) = (view as ImageView).enable()

    private fun disable(view: View) = (view as ImageView).disable()

    /** The five filter bars are on only where the current filter's provider reads their values. */
    private fun enableFilterSeekBars() = listOf(zaodian_seek, rouguang_seek, sesan_seek, anjiao_seek, sewen_seek)
        .forEach { it.isEnabled = currentFilterProvider.seekBarEnable }

    /**
     * Order matters here. Favourites are marked and currentFilter is set before its LUT is loaded
     * and before livePhotoOpen, whose setter reads the filter. camera is assigned before any
     * permission action can touch it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Names saved as favourites that match no filter in Constant.filterList are skipped.
        for (filter in SPUtil.shoucangList) {
            Constant.filterList.find { filter == it.name }?.shoucang = true
        }
        // Falls back to the first filter when the saved name is missing or no longer in the list.
        currentFilter = Constant.filterList.find { SPUtil.lastFilter == it.name } ?: Constant.filterList[0]
        // When the LUT cannot be loaded, LutFilter keeps whatever bitmap it was given before.
        val bitmap = LutEncryptUtil.loadLutBitmap(this, currentFilter.lutName)
        if (bitmap != null) {
            LutFilter.setBitmap(bitmap)
        }
        camera = findViewById(R.id.camera)
        // Once laid out, apply margins matching the selected aspect ratio
        camera.post {
            if (cameraWidth == 0) {
                cameraWidth = camera.width
            }
            if (cameraHeight == 0) {
                cameraHeight = camera.height
            }
            val params = focusBox.layoutParams as ViewGroup.MarginLayoutParams
            when (qiehuafuType) {
                1 -> {
                    val margin = (cameraWidth - cameraHeight * 9 / 16) / 2
                    params.leftMargin = margin
                    params.rightMargin = margin
                }
                2 -> {
                    val margin = (cameraHeight - cameraWidth) / 2
                    params.topMargin = margin
                    params.bottomMargin = margin
                }
            }
            camera.layoutParams = params
        }
        // The saved facing is applied before the camera opens, so the first open already uses that
        // lens.
        if (SPUtil.lastFrontCameraUsed) {
            camera.setFacing(Facing.FRONT)
        }
        // The grid is restored the same way the wanggexian button turns it on.
        if (SPUtil.lastWanggexianOpened) {
            wanggexianOpen = true
            camera.setGridColor(Color.parseColor("#80FFFFFF"))
            camera.setGrid(Grid.DRAW_3X3)
        }
        // The camera is set up here only when both permissions are already granted. Otherwise
        // onRequestPermissionsResult or onActivityResult sets it up later. PERMISSION_SUCCESS as
        // request means a refusal made earlier shows no settings dialog at startup.
        actionOrRequestPermissions(arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ), "我们将使用相机和录音权限来拍摄照片和视频，以及为您的照片应用滤镜", PERMISSION_SUCCESS) {
            camera.setLifecycleOwner(this)
            camera.addCameraListener(Listener())
            camera.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE)
            cameraReady = true
        }
        // The three network permissions are normal permissions on Android, granted at install
        // time, so this action normally runs right away.
        actionOrRequestPermissions(arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE
        ), request = PERMISSION_SUCCESS) {
            // The VIP check runs only for a logged-in user. Anyone else has the VIP flag cleared.
            if (SPUtil.isLogin) { lifecycleScope.launch(Dispatchers.Main) { checkVipStatus(this@MainActivity) } }else{ SPUtil.isVip = false }
            checkUpdate()
            checkPopups()
        }
        // The sheet is built after initView because it reads currentFilter and sets up the
        // adapters that select_filter fills later.
        initView()
        createBottomSheetDialog()
        // Runs after currentFilter is set, because the livePhotoOpen setter reads the filter name
        // to decide the blur state.
        if (SPUtil.lastLivePhotoClosed) {
            livePhotoOpen = false
            livePhoto.setImageResource(R.drawable.live_photo_close)
        }
        if (SPUtil.lastShanguangdengOpened) {
            shanguangdengOpen = true
            shanguangdeng.setImageResource(R.drawable.shanguangdeng_open)
        }
        GlobalConfig.clearCacheFiles()
    }

    /**
     * take is disabled for 2 s after each video tap, and this turns it back on if the activity was
     * paused during that time. The VIP icon is refreshed here because the payment screen can
     * change SPUtil.isVip while this activity is in the background.
     */
    override fun onResume() {
        super.onResume()
        if (take.isEnabled.not()) {
            take.isEnabled = true
        }
        vipIcon.setImageResource(if (SPUtil.isVip) R.drawable.vip_open else R.drawable.vip_close)
    }

    private fun initView() {
        cameraPreview.setOnClickListener {
        }

        // Gives the focus box the same aspect margins that onCreate computes for the camera, using
        // the same cameraWidth and cameraHeight.
        focusBox.post {
            val lp = focusBox.layoutParams as ViewGroup.MarginLayoutParams
            when (qiehuafuType) {
                1 -> {
                    val margin = (cameraWidth - (cameraHeight * 9 / 16)) / 2
                    lp.leftMargin = margin
                    lp.rightMargin = margin
                }

                2 -> {
                    val margin = (cameraHeight - cameraWidth) / 2
                    lp.topMargin = margin
                    lp.bottomMargin = margin
                }
            }
            focusBox.layoutParams = lp
        }

        //六个滤镜的手动和自动按钮
        baoguang_manual.setOnClickListener(this)
        // All six reset icons go to onClick, which restores the matching default value.
        zaodian_manual.setOnClickListener(this)
        rouguang_manual.setOnClickListener(this)
        sesan_manual.setOnClickListener(this)
        anjiao_manual.setOnClickListener(this)
        sewen_manual.setOnClickListener(this)

        //六个滤镜的滤镜拖动效果
        baoguang_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The thumb image is updated before the skipProgressCb check, so programmatic writes
            // still switch the thumb while leaving the filter and the auto state alone.
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    progress > baoguang_seek.min -> {
                        AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)
                    }

                    else -> {
                        AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                    }
                }
                baoguang_seek.thumb = drawable
                if (skipProgressCb) return
                // Only the first user change after a reset flips the icon. Later changes find
                // baoguangAuto already false.
                if (baoguangAuto) {//自动曝光 -》 非自动
                    baoguangAuto = false
                    baoguang_manual.setImageResource(R.drawable.reset_open)
                }
                val value = progress.toFloat() / 10
                // Exposure goes straight to the camera, not through multiFilter. Progress 5 gives
                // 0.5, which currentFilter keeps and the text shows, and a correction of 2.43.
                camera.exposureCorrection = 4.86f * value
                currentFilter.baoguangValue = value
                // The text shows progress/10, the same number stored in baoguangValue.
                showFadeText("", "曝光", (progress.toFloat() / 10).toString(), R.drawable.baoguang)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        zaodian_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Same pattern as the baoguang bar, but the value goes through the provider into
            // multiFilter.
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    progress > zaodian_seek.min -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)

                    else -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                }
                zaodian_seek.thumb = drawable
                if (skipProgressCb) return
                if (zaodianAuto) {//自动 -》 非自动
                    zaodianAuto = false
                    zaodian_manual.setImageResource(R.drawable.reset_open)
                }
                // The stored value is progress/100, while the text shows progress/10. For progress
                // 35, the provider and zaodianValue get 0.35 and the text reads 3.5. The manual
                // branch and chongzhi invert this with ×100.
                currentFilterProvider.zaodianChanged(multiFilter, progress.toFloat() / 100)
                currentFilter.zaodianValue = progress / 100.0f
                showFadeText("", "噪点", (progress.toFloat() / 10).toString(), R.drawable.zaodian)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        rouguang_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The rouguang bar uses a /10 scale. For example, progress 7 stores 0.7 and also shows
            // 0.7.
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    progress > rouguang_seek.min -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)

                    else -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                }
                rouguang_seek.thumb = drawable
                if (skipProgressCb) return
                if (rouguangAuto) {//自动 -》 非自动
                    rouguangAuto = false
                    rouguang_manual.setImageResource(R.drawable.reset_open)
                    rouguang_dot.visibility = View.VISIBLE
                }
                currentFilterProvider.rouguangChanged(multiFilter, progress / 10.0f)
                currentFilter.rouguangValue = progress / 10.0f
                showFadeText(
                    "",
                    "柔光",
                    (progress / 10.0f).toString(),
                    R.drawable.rouguang
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        sesan_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    progress > sesan_seek.min -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)

                    else -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                }
                sesan_seek.thumb = drawable
                if (skipProgressCb) return
                if (sesanAuto) {//自动 -》 非自动
                    sesanAuto = false
                    sesan_manual.setImageResource(R.drawable.reset_open)
                    sesan_dot.visibility = View.VISIBLE
                }
                // Progress is multiplied by 0.003, and the text shows progress/10. For progress
                // 100, 0.3 goes to the provider and into sesanValue, and the text reads 10.0. The
                // reverse writes use ×333.33, and toInt truncates the result toward zero.
                val sesanValue = progress.toFloat()
                currentFilterProvider.sesanChanged(multiFilter, 0.003f * sesanValue)
                currentFilter.sesanValue = 0.003f * sesanValue
                showFadeText("", "色散", (progress.toFloat() / 10).toString(), R.drawable.sesan)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        anjiao_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Same /10 scale as rouguang for both the stored value and the text.
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    progress > anjiao_seek.min -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)

                    else -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                }
                anjiao_seek.thumb = drawable
                if (skipProgressCb) return
                if (anjiaoAuto) {//自动 -》 非自动
                    anjiaoAuto = false
                    anjiao_manual.setImageResource(R.drawable.reset_open)
                    anjiao_dot.visibility = View.VISIBLE
                }
                currentFilterProvider.anjiaoChanged(multiFilter, progress / 10.0f)
                currentFilter.anjiaoValue = progress / 10.0f
                showFadeText("", "暗角", (progress / 10.0f).toString(), R.drawable.anjiao)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        sewen_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Same /10 scale for the sewen bar, which also shows its dot on the first user change.
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    progress > sewen_seek.min -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)

                    else -> AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                }
                sewen_seek.thumb = drawable
                if (skipProgressCb) return
                if (sewenAuto) {//自动 -》 非自动
                    sewenAuto = false
                    sewen_manual.setImageResource(R.drawable.reset_open)
                    sewen_dot.visibility = View.VISIBLE
                }
                currentFilterProvider.sewenChanged(multiFilter, progress / 10.0f)
                currentFilter.sewenValue = progress / 10.0f
                showFadeText("", "色温", (progress / 10.0f).toString(), R.drawable.sewen)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        // Type 0 keeps the icon from the layout, so only types 1 and 2 need a new image.
        when (qiehuafuType) {
            1 -> {
                qiehuafu.setImageResource(R.drawable.qiehuafu_169)
            }

            2 -> {
                qiehuafu.setImageResource(R.drawable.qiehuafu_11)
            }
        }


        // Gives every toolbox button the same width: the usable card width divided by 6.5. For
        // example, a 1080 px screen with 40 px start and end margins and no padding gives 1000/6.5
        // ≈ 153.8, so each button is 153 px wide.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        // The run { if (this == null) 0 } steps turn the margin into 0 when the card's layout
        // params are not MarginLayoutParams.
        val dp5 = (screenWidth
                - (cameraCard.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            marginStart                               //取摄像头卡片的start margin值(px)
        }.run { if (this == null) 0 else this }
                - (cameraCard.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            marginEnd                               //取摄像头卡片的end margin值(px)
        }.run { if (this == null) 0 else this }
                - cameraCard.paddingStart
                - cameraCard.paddingEnd) / 6.5                                //重新计算按钮的宽度
        toolbox_ll.children.forEach {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.width = dp5.toInt()
            it.layoutParams = lp
        }


        chongzhi_cancel.setOnClickListener(this)
        chongzhi_confirm.setOnClickListener(this)

        selectFilterImg.background = (AppCompatResources.getDrawable(this, currentFilter.icon))

        baoguangBtn.setOnClickListener(this)
        cameraIdTv.setOnClickListener(this)
        zaodianBtn.setOnClickListener(this)

        // Finds the newest saved media on the IO dispatcher, then shows its thumbnail on the main
        // thread. Only files one level deep are considered, in the per-filter folders that
        // captures are written to. Files placed straight in the base folder are ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 获取app存储目录
            val baseDir = getExternalFilesDir(null)
            var latestFile: File? = null
            if (baseDir != null && baseDir.exists()) {
                // 2. 列出所有子目录
                val subDirs =
                    baseDir.listFiles { file -> file.isDirectory }
                // Only names ending in .jpg, .png or .mp4 are gathered. Empty or unreadable
                // folders add nothing, because listFiles returns null for them.
                val allMediaFiles = mutableListOf<File>()
                if (subDirs != null) {
                    for (dir in subDirs) {
                        // 3. 获取每个子目录里的媒体文件
                        val mediaFiles = dir.listFiles { file -> file.isFile && (file.name.endsWith(".jpg") || file.name.endsWith(".png") || file.name.endsWith(".mp4")) }
                        if (mediaFiles != null && mediaFiles.isNotEmpty()) {
                            allMediaFiles.addAll(mediaFiles)
                        }
                    }
                    // 4. 找到最后修改的文件
                    for (file in allMediaFiles) {
                        // The strict < keeps the first file found when two files have the same
                        // modified time.
                        if (latestFile == null || latestFile.lastModified() < file.lastModified()) {
                            latestFile = file
                        }
                    }
                }
            }
            // With no match, latestFile stays null and the thumbnail keeps its default image.
            if (latestFile != null && latestFile.exists()) {
                // 5. 显示缩略图
                val isVideo = latestFile.name.endsWith(".mp4")
                if (isVideo) {
                    var bitmap: Bitmap? = null
                    // For a live clip, the cover frame time is read from the clip's snapshot-cover
                    // metadata as milliseconds, with 1000 when the key is missing. Any failure
                    // here is logged, and the code falls through to the plain thumbnail.
                    if (latestFile.name.startsWith("live")) {
                        try {
                            val editor = MetadataEditor.createFrom(latestFile)
                            val meta = editor.keyedMeta
                            val lStart = meta["snapshot-cover"]?.int ?: 1000
                            bitmap = getFrameAtTime(latestFile.absolutePath, lStart)
                        } catch (e: Exception) {
                            Logger.e("MainActivity", "getFrameAtTime error: ${e.message}", e)
                        }
                    }
                    // Covers ordinary videos, and live clips whose frame could not be read.
                    if (bitmap == null) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(latestFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    }
                    // The thumbnail view may only be touched on the main thread, hence the switch
                    // back from IO.
                    withContext(Dispatchers.Main) {
                        loadXiangceBitmap(bitmap)
                    }
                } else {
                    withContext(Dispatchers.Main) { loadXiangceFile(latestFile) }
                }
            }
            // 如果没有文件则什么都不做
        }

        selectPhoto.setOnClickListener(this)
        livePhoto.setOnClickListener(this)
        shanguangdeng.setOnClickListener(this)
        rouguang.setOnClickListener(this)
        sesan.setOnClickListener(this)
        qianhouzhi.setOnClickListener(this)
        xiaokuangtu.setOnClickListener(this)
        anjiao.setOnClickListener(this)
        sewen.setOnClickListener(this)
        dingshiqi.setOnClickListener(this)
        qiehuafu.setOnClickListener(this)
        wanggexian.setOnClickListener(this)
        chongzhi.setOnClickListener(this)
        take.setOnClickListener(this)
        selectFilter.setOnClickListener(this)

        // The permission names differ from API 33 on. When they are missing the method returns,
        // and onRequestPermissionsResult opens the album with the same start(true) once access is
        // granted. prepareEasyAlbum must run before start, so that the album has its filter names,
        // icons and callbacks.
        ClickHelper.listen(xiangce, object : ClickHelper.ClickListener {
            override fun onClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!actionOrRequestPermissions(
                            arrayOf(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO
                            ),
                            "我们将使用外部存储权限，以便将拍摄的照片保存到相册，或是从相册中导入照片并应用滤镜"
                        )
                    ) return
                } else {
                    if (!actionOrRequestPermissions(
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ), "我们将使用外部存储权限，以便将拍摄的照片保存到相册，或是从相册中导入照片并应用滤镜"
                        )
                    ) return
                }

                prepareEasyAlbum()
                EasyAlbum.from(this@MainActivity).start(true) { }
            }
        })
        vip.setOnClickListener(this)
        setting.setOnClickListener(this)

        // Both animators blink an icon's alpha from 1 to 0 every 500 ms and back, without end.
        // Stopping a video pauses them, and start() restarts them from the beginning for the next
        // recording.
        smallDengBlinkAnim = ObjectAnimator.ofFloat(cameraRecordIv, "alpha", 1f, 0f)
        smallDengBlinkAnim.duration = 500

        smallDengBlinkAnim.repeatMode = ObjectAnimator.REVERSE
        smallDengBlinkAnim.repeatCount = ObjectAnimator.INFINITE

        // The large indicator only shows in video mode, and that mode makes deng visible.
        bigDengBlinkAnim = ObjectAnimator.ofFloat(deng, "alpha", 1f, 0f)
        bigDengBlinkAnim.duration = 500

        bigDengBlinkAnim.repeatMode = ObjectAnimator.REVERSE
        bigDengBlinkAnim.repeatCount = ObjectAnimator.INFINITE

        cameraSwitchLeft.setOnClickListener(this)
        cameraSwitchRight.setOnClickListener(this)

        // Loaded once and shared by every showFadeText call and by the cover fade in
        // onCameraOpened. Each user attaches its own listener before starting the animation.
        fade_in = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_in)
        fade_out_500 = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_out_500)
        fade_out_1000 = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_out_1000)
    }

    /**
     * Stores the local and remote versions in SPUtil, then shows the update dialog only when the
     * remote code is higher than both the installed code and the code the user chose to skip. For
     * example, installed 10 and skipped 11: remote 11 shows nothing, remote 12 shows the dialog.
     */
    private fun checkUpdate() {
        val packageInfo: PackageInfo =
            packageManager.getPackageInfo(packageName, 0)
        // The @Suppress annotation below applies only to the versionName statement that follows
        // it.
        SPUtil.localVersionCode = packageInfo.versionCode
        @Suppress("DEPRECATION")
        SPUtil.localVersionName = packageInfo.versionName

        // Runs on the main dispatcher, so the failure toast and the dialog can touch views
        // directly.
        lifecycleScope.launch(Dispatchers.Main) {
            val service = ApiService.createService(this@MainActivity)
            val result = service.getUpdateInfo()
            if (result.isSuccessful) {
                val update = result.body()?.result
                update?.let {
                    SPUtil.remoteVersionCode = it.versionCode
                }
                update?.versionName?.let {
                    SPUtil.remoteVersionName = it
                }
                update?.takeIf { it.versionCode > packageInfo.versionCode && it.versionCode > SPUtil.skipVersionCode }?.let {
                    // Only versionForce 2 makes the dialog forced, without close or cancel, and
                    // not cancelable.
                    initUpdateView(it, it.versionForce == 2)
                }
            } else {
                Toast.makeText(this@MainActivity, "检查更新失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Picks the first popup that is active, not excluded by platform, matches the user's VIP state
     * and is within its time window. It then counts how many times this same popup has been seen.
     * The count is reset whenever a different popup wins.
     */
    private fun checkPopups() {
        lifecycleScope.launch(Dispatchers.Main) {
            val service = ApiService.createService(this@MainActivity)
            val result = service.getPopups()
            if (result.isSuccessful) {
                val popups = result.body()?.result ?: return@launch
                // vip 2 skips VIP users and vip 1 skips everyone else, so any other value reaches
                // both groups.
                val popup = popups.firstOrNull {
                    it.status != 0
                            && it.platform != 2
                            && !(SPUtil.isVip && it.vip == 2)
                            && !(!SPUtil.isVip && it.vip == 1)
                            && isCurrentTimeInRange(it.startTime, it.endTime)
                } ?: return@launch
                // The comparison uses Popup's equals on the value rebuilt from the stored string.
                // Each check, at startup or after a return from the settings screen, adds one to
                // the count.
                if (SPUtil.popup != "" && Popup.fromString(SPUtil.popup) == popup) {
                    SPUtil.popupOpenTimes++
                } else {
                    SPUtil.popup = popup.toString()
                    SPUtil.popupOpenTimes = 0
                }
                // Shows the popup on counts 0, 3, 6 and so on, below times*3-1. times 2 gives a
                // limit of 5, so counts 0 and 3 show it. times 3 gives 8, so counts 0, 3 and 6
                // show it. That is `times` showings, spread across every third check.
                if (SPUtil.popupOpenTimes < popup.times * 3 - 1 && SPUtil.popupOpenTimes % 3 == 0) {
                    AdDialog.show(this@MainActivity, popup.img, popup.url)
                }
            }
        }
    }

    /**
     * Both bounds are exclusive, so a time exactly equal to start or end returns false. The
     * strings are parsed in the device's default time zone. A parse error is logged and the method
     * returns false.
     */
    private fun isCurrentTimeInRange(startTime: String, endTime: String): Boolean {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        try {
            val start = dateFormat.parse(startTime)
            val end = dateFormat.parse(endTime)
            val currentTime = Date()
            if (start != null && end != null) {
                return currentTime.after(start) && currentTime.before(end)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "isCurrentTimeInRange error: ${e.message}", e)
        }
        return false
    }

    /**
     * Either volume key acts as the shutter. Returning true consumes the event, so the volume does
     * not change.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            take.performClick()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Branches that switch camera or mode first check the camera's open and capture state and
     * return early, so a tap in the middle of a capture or countdown is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Entering video mode is refused while the camera is closed, a picture is being taken
            // or a countdown is running.
            R.id.camera_switch_right -> {
                if (!camera.isOpened) {
                    return
                }
                if (camera.mode == Mode.VIDEO) {
                    return
                }
                if (camera.isTakingPicture || remainingTime > 0) {
                    return
                }

                // The preview filter is dropped to NoFilter before the mode changes.
                // onCameraOpened installs multiFilter again on the next open.
                camera.setFilter(NoFilter())
                camera.mode = Mode.VIDEO
                cameraSwitchIv.background = AppCompatResources.getDrawable(this, R.drawable.switch_vedio)
                deng.visibility = View.VISIBLE
                take.background = AppCompatResources.getDrawable(this, R.drawable.take_bg_video)

                // Live photo cannot be used in video mode, so its state is saved and it is turned
                // off. The left switch restores it.
                livePhotoState = if (livePhotoOpen) 1 else 0
                if (livePhotoState != 0) {
                    livePhotoOpen = false
                    livePhoto.setImageResource(R.drawable.live_photo_close)
                }
                // delayTimer itself keeps its value. Only the icon shows the countdown as off
                // while in video mode.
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
                // The focus box is closed and its button disabled as well, because picture-only
                // tools stay unavailable in video mode.
                if (focusBox.visibility == View.VISIBLE) {
                    focusBox.close()
                    xiaokuangtu.setImageResource(R.drawable.focus_box_close)
                }
                disable(xiaokuangtu)
                disable(dingshiqi)
            }
            // Leaving video mode is refused while a recording is running, so the recording is
            // never cut off by the mode change.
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
                // Only a state saved as 1 turns live photo back on. The saved state itself is left
                // as it is.
                if (livePhotoState == 1) {
                    livePhotoOpen = true
                    livePhoto.setImageResource(R.drawable.live_photo_open)
                }
                // Restores the countdown icon that video mode cleared. State 0 leaves the icon at
                // dingshi_0.
                when (dingshiqiState) {
                    1 -> dingshiqi.setImageResource(R.drawable.dingshi_2)
                    2 -> dingshiqi.setImageResource(R.drawable.dingshi_5)
                    3 -> dingshiqi.setImageResource(R.drawable.dingshi_10)
                }
            }
            // The lens label button does nothing on the front camera. On the back camera it
            // switches physical lenses when the engine can, and otherwise steps the digital zoom.
            R.id.camera_id_tv -> {
                if (camera.facing == Facing.FRONT) {
                    return
                }
                // The camera is closed before the lens switch and reopened 300 ms later on the
                // Timer thread. The label follows the new index: 0 gives 1, 1 gives 2, and any
                // other index gives 0.5.
                if (Camera2Engine.canSwitch(camera.facing)) {
                    camera.close()
                    camera.zoom = 0F
                    Camera2Engine.switchCamera(camera.facing)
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
                    // Set before each zoom write, so that the onZoomChanged callback it causes
                    // keeps the label written here. Taps cycle the zoom 0 → 0.1111 (label 2) →
                    // 0.3333 (label 4) → 0 (label 1). onZoomChanged's index-0 formula gives the
                    // same labels: 1 + 0.1111×9 = 2 and 1 + 0.3333×9 = 4.
                    skipZoomChangedCb = true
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
            // The focus box and live photo exclude each other. Opening the box saves the
            // live-photo state and turns live photo off, and closing the box turns it back on only
            // if that saved state was 1.
            R.id.xiaokuangtu -> {
                if (focusBox.visibility == View.VISIBLE) {
                    focusBox.close()
                    xiaokuangtu.setImageResource(R.drawable.focus_box_close)
                    showFadeText("", "小框构图", "关", R.drawable.focus_box_close)
                    if (livePhotoState == 1) {
                        livePhotoOpen = true
                        livePhoto.setImageResource(R.drawable.live_photo_open)
                    }
                } else {
                    focusBox.open()
                    xiaokuangtu.setImageResource(R.drawable.focus_box_open)
                    showFadeText("", "小框构图", "开", R.drawable.focus_box_open)
                    livePhotoState = if (livePhotoOpen) 1 else 0
                    if (livePhotoState != 0) {
                        livePhotoOpen = false
                        livePhoto.setImageResource(R.drawable.live_photo_close)
                    }
                }
            }
            // These six branches work like tabs: each lights its own icon, dims the other five and
            // shows only its own row.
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
            // Puts the default back into both baoguangValue and the camera's exposure correction,
            // then moves the bar while skipProgressCb is true, so the listener does not clear the
            // auto flag again.
            R.id.baoguang_manual -> {
                baoguangAuto = true
                baoguang_manual.setImageResource(R.drawable.reset_close)
                currentFilter.baoguangValue = currentFilter.baoguang
                camera.exposureCorrection = currentFilter.baoguang * 4.86f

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
            // Same reset pattern as baoguang_manual, with the ×100 inverse of the zaodian bar's
            // scale.
            R.id.zaodian_manual -> {
                zaodianAuto = true
                zaodian_manual.setImageResource(R.drawable.reset_close)
                currentFilter.zaodianValue = currentFilter.zaodian
                currentFilterProvider.zaodianChanged(multiFilter, currentFilter.zaodian)

                skipProgressCb = true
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
                currentFilter.rouguangValue = currentFilter.rouguang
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
            // ×333.33 inverts the bar's 0.003 scale when the default is written back as progress.
            R.id.sesan_manual -> {
                sesanAuto = true
                sesan_manual.setImageResource(R.drawable.reset_close)
                sesan_dot.visibility = View.INVISIBLE
                currentFilter.sesanValue = currentFilter.sesan
                currentFilterProvider.sesanChanged(multiFilter, currentFilter.sesan)

                skipProgressCb = true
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
                currentFilter.anjiaoValue = currentFilter.anjiao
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
                currentFilter.sewenValue = currentFilter.sewen
                currentFilterProvider.sewenChanged(multiFilter, currentFilter.sewen)

                skipProgressCb = true
                sewen_seek.progress = (currentFilter.sewen * 10f).toInt()
                skipProgressCb = false
            }
            // The reset itself waits for the confirm branch below. Until then this only shows the
            // confirm and cancel row.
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
            // Turning live photo on also closes the focus box. That leaves livePhotoState alone,
            // so closing the box later can still turn live photo on if the state was saved as 1.
            R.id.live_photo -> {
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
                livePhotoOpen = !livePhotoOpen

                // The flag is stored inverted, as closed rather than open, matching how onCreate
                // reads it.
                SPUtil.lastLivePhotoClosed = !livePhotoOpen
            }
            // In picture mode this only stores the flag, and the torch is lit at the shutter. In
            // video mode on the back camera it takes effect at once, through the engine's torch
            // when shouldToggleTorch is true and through the CameraView flash otherwise.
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
            // The grid colour is set again on every switch-on, the same way onCreate does it.
            R.id.wanggexian -> {
                if (wanggexianOpen) {
                    camera.grid = Grid.OFF
                    showFadeText("", "网格图", "关", R.drawable.wanggexian)
                } else {
                    camera.setGridColor(Color.parseColor("#80FFFFFF"))
                    camera.grid = Grid.DRAW_3X3
                    showFadeText("", "网格图", "开", R.drawable.wanggexian)
                }
                wanggexianOpen = !wanggexianOpen

                SPUtil.lastWanggexianOpened = wanggexianOpen
            }
            // Each tap moves to the next delay. lastTimerIcon keeps the matching icon for the
            // countdown display. A value outside the four cases matches no branch and stays as it
            // is.
            R.id.dingshiqi -> {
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
            // Flips the lens while the camera is closed, resets zoom and exposure to the filter's
            // default, and resets the engine's camera state. The camera is reopened 500 ms later
            // on the Timer thread. The saved facing is written after the flip, so it records the
            // new lens.
            R.id.qianhouzhi -> {
                camera.close()
                camera.facing = if (camera.facing == Facing.FRONT) Facing.BACK else Facing.FRONT
                camera.zoom = 0f
                // 重置曝光
                camera.exposureCorrection = currentFilter.baoguang * 4.86f
                // Only the bar moves here. baoguangValue and baoguangAuto are not changed.
                skipProgressCb = true
                baoguang_seek.progress = (currentFilter.baoguang * 10f).toInt()
                skipProgressCb = false
                Camera2Engine.resetCamera()
                // With flash on in video mode, the torch is set to the new facing: on when the new
                // lens is the back one, off when it is the front one.
                if (shanguangdengOpen) {
                    if (camera.mode == Mode.VIDEO) {
                        if (Camera2Engine.shouldToggleTorch()) {
                            Camera2Engine.toggleTorch(camera.facing == Facing.BACK)
                        }
                    }
                }
                // The label starts at 1 because zoom was set back to 0.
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
            // Changes the aspect while the camera is closed. resizeCamera runs on the UI thread
            // after 300 ms, and the Timer reopens the camera at 500 ms, after the new margins.
            R.id.qiehuafu -> {
                camera.close()
                camera.postDelayed({ resizeCamera() }, 300)
                val task = object : TimerTask() {
                    override fun run() {
                        camera.open()
                    }
                }
                timer.schedule(task, 500)
            }

            // Opening the sheet needs the camera permissions too. Without them it returns, and the
            // sheet is not shown.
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
                // The first list holds every filter. The four after it hold filters whose type
                // contains one group word each, in the same order as the tabs.
                filters.add(Constant.filterList)
                filters.add(Constant.filterList.filter { item -> item.type.contains("富士") })
                filters.add(Constant.filterList.filter { item -> item.type.contains("梦核") })
                filters.add(Constant.filterList.filter { item -> item.type.contains("古早") })
                filters.add(Constant.filterList.filter { item -> item.type.contains("冷白皮") })

                // partition keeps the original order inside each half, so favourites come first.
                // For example, [A, B*, C, D*] becomes [B*, D*, A, C].
                for (i in 0 until filters.size) {
                        val collections = filters[i].partition { item -> item.shoucang }
                        filters[i] = collections.first + collections.second
                }
                adp_filter.setData(filters[0])

                // The effect list is rebuilt with every item collapsed, and lastExpandEffect is
                // cleared to match.
                adp_effect.setData(Constant.effectList.map { item -> EffectItem(item.type, item.icon, false) })
                lastExpandEffect = null
                dialog.show()

            }
            // Same permission check as the album button. The only difference is start(false)
            // instead of start(true).
            R.id.select_photo -> {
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
            // The shutter. It needs camera permission, sends non-VIP users to PayActivity for VIP
            // filters, and then takes a photo or live clip, or starts or stops a video, depending
            // on mode.
            R.id.take -> {
                if (!actionOrRequestPermissions(
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        "我们将使用相机和录音权限来拍摄照片和视频，以及为您的照片应用滤镜"
                    )
                ) {
                    return
                }
                if (currentFilter.vip && !SPUtil.isVip) {
                    startActivity(Intent(this, PayActivity::class.java))
                    return
                }
                // A second shot is refused while a picture or video is still being taken or while
                // a countdown runs.
                if (camera.mode == Mode.PICTURE) {
                    if (camera.isTakingPicture) return
                    if (camera.isTakingVideo || remainingTime > 0) return

                    // With flash on, the torch is lit before the countdown starts. The engine
                    // torch is used only on the back camera, while the CameraView torch path does
                    // not check facing.
                    if (Camera2Engine.shouldToggleTorch()) {
                        if (shanguangdengOpen && camera.facing == Facing.BACK) {
                            Camera2Engine.toggleTorch(true)
                        }
                    } else {
                        if (shanguangdengOpen) {
                            camera.flash = Flash.TORCH
                        }
                    }
                    // Shows the countdown on the main looper, one tick per second. For delayTimer
                    // 5000, remainingTime starts at 5, and the ticks show 5s, 4s, 3s, 2s and 1s.
                    // The count reaches 0 at about the time the capture task fires.
                    val handler = Handler(Looper.getMainLooper())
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

                    // Adds 200 ms to the capture delay only when the CameraView torch is used,
                    // flash is on and live photo is off.
                    var extraDelay = 0L
                    if (!Camera2Engine.shouldToggleTorch()) {
                        if (shanguangdengOpen && !livePhotoOpen) {
                            extraDelay = 200L
                        }
                    }
                    // Runs on the Timer thread. A live clip is a 2000 ms video snapshot saved as
                    // live_<millis>.mp4 in a folder named after the current filter, and
                    // onVideoTaken treats it as a live photo. Otherwise takePictureSnapshot
                    // returns through onPictureTaken.
                    val task = object : TimerTask() {
                        override fun run() {
                            flashScreen()
                            cameraVibrate()
                            if (livePhotoOpen) {
                                runOnUiThread(LivePhotoShrinkRunnable(this@MainActivity))
                                val dir = File(getExternalFilesDir(null), currentFilter.name)
                                if (!dir.exists()) dir.mkdirs()
                                camera.takeVideoSnapshot(File(dir, "live_${System.currentTimeMillis()}.mp4"), 2000)
                            } else {
                                camera.takePictureSnapshot()
                            }
                        }
                    }
                    timer.schedule(task, delayTimer + extraDelay)
                } else {
                    // take is disabled for 2 s after each tap, so a fast double tap cannot start
                    // and stop a recording at once. onResume turns it back on if the activity was
                    // paused in between.
                    take.isEnabled = false
                    take.postDelayed({ take.isEnabled = true }, 2000)
                    if (camera.isTakingVideo) {
                        camera.stopVideo()
                        // Cancelling stops the recording clock. Any other pending task on the old
                        // Timer is dropped as well.
                        timer.cancel()
                        timer = Timer()
                        smallDengBlinkAnim.pause()
                        bigDengBlinkAnim.pause()
                        cameraRecord.visibility = View.GONE
                        enable(qianhouzhi)
                        listOf<View>(
                            baoguangBtn, zaodianBtn, rouguang, sesan, anjiao, sewen
                        ).forEach { enable(it) }
                        baoguang_seek.isEnabled = true
                        // The baoguang bar is always turned back on, while the other five follow
                        // the current provider's seekBarEnable.
                        enableFilterSeekBars()
                        listOf<View>(
                            baoguang_manual, zaodian_manual, rouguang_manual, sesan_manual, anjiao_manual, sewen_manual
                        ).forEach { it.isEnabled = true }
                        xiangce.isEnabled = true
                    } else {
                        // The video goes into the same per-filter folder as live clips, named
                        // video_<millis>.mp4, with no length limit.
                        val dir = File(getExternalFilesDir(null), currentFilter.name)
                        if (!dir.exists()) dir.mkdirs()
                        val file = File(dir, "video_${System.currentTimeMillis()}" + ".mp4")
                        camera.takeVideoSnapshot(file)
                        runOnUiThread { cameraRecordTv.text = "00:00:00" }
                        recordTime = 0L
                        // Ticks every 1000 ms from one second in. For example, recordTime 3725000
                        // is 3725 s, which gives 1 h, 2 min and 5 s, shown as 01:02:05.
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

                        // During recording, lens flipping, the six tabs, every bar, the reset
                        // icons and the album are disabled. The stop branch above turns them back
                        // on.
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
            // VIP users get no action from this button.
            R.id.main_vip -> {
                if (!SPUtil.isVip) {
                    startActivity(Intent(this, PayActivity::class.java))
                }
            }
        }
    }

    /**
     * Sets up the album library before each launch: an icon for every filter name, the name order
     * with an extra leading entry, and the callbacks for preview, saving and live-photo export.
     */
    private fun prepareEasyAlbum() {
        EasyAlbum.config().setResIdMap(Constant.filterList.associate { it.name to it.icon })
        EasyAlbum.config().setFilterNameOrder(Constant.filterList.map { it.name }.toMutableList().apply { add(0, "全部") })
        EasyAlbum.config().setFilterPreviewCallback(object : FilterPreviewCallback {
            override fun onPreview(result: List<MediaData>) {
                // The list is passed through a static field of PreviewActivity, so it must be set
                // before startActivity.
                PreviewActivity.mediaDataList = result
                startActivity(Intent(this@MainActivity, PreviewActivity::class.java))
            }

            // A bitmap is saved only when saving to the system album is enabled and the bitmap is
            // not null. The save runs on the IO dispatcher.
            override fun onSaveBitmap(bitmap: Bitmap?) {
                if (SPUtil.saveToSystemAlbum) {
                    if (bitmap != null) {
                        lifecycleScope.launch(Dispatchers.IO) { saveBitmapInBackground(this@MainActivity, bitmap) }
                    }
                }
            }

            // Returns false for a null item, an unsupported device, a frame that cannot be read or
            // any exception. Otherwise the result of LivePhoto.save is returned.
            override fun onDownloadLivePhoto(media: MediaData?): Boolean {
                if (media == null) return false
                if (!LivePhoto.isSupport()) return false
                try {
                    val file = File(media.path)
                    val editor = MetadataEditor.createFrom(file)
                    val keyedMeta = editor.keyedMeta
                    // Uses the same snapshot-cover key and 1000 ms default as the thumbnail scan
                    // in initView.
                    val snapshotTime =
                        keyedMeta.get("snapshot-cover")?.int ?: 1000
                    // 截取帧保存为图片
                    val frame = getFrameAtTime(media.path, snapshotTime)
                    if (frame == null) return false
                    // replace removes every .mp4 in the name, not only the extension at the end.
                    return LivePhoto.save(this@MainActivity, frame, file.name.replace(".mp4", ""), file.absolutePath)
                } catch (e: Exception) {
                    Logger.e("MainActivity", "onDownloadLivePhoto error: ${e.message}", e)
                    return false
                }
            }
        })
    }

    /**
     * Puts all six values back to the filter's defaults. It sets the flags, stores and applies the
     * values, resets the icons and dots, then writes the bars while skipProgressCb is true. Last
     * it applies the provider's seek-bar enable rule.
     */
    private fun chongzhi() {
        baoguangAuto = true
        zaodianAuto = true
        rouguangAuto = true
        sesanAuto = true
        anjiaoAuto = true
        sewenAuto = true

        currentFilter.baoguangValue = currentFilter.baoguang
        currentFilter.zaodianValue = currentFilter.zaodian
        currentFilter.rouguangValue = currentFilter.rouguang
        currentFilter.sesanValue = currentFilter.sesan
        currentFilter.anjiaoValue = currentFilter.anjiao
        currentFilter.sewenValue = currentFilter.sewen

        camera.exposureCorrection =
            currentFilter.baoguang * 4.86f
        currentFilterProvider.zaodianChanged(multiFilter, currentFilter.zaodian)
        currentFilterProvider.rouguangChanged(multiFilter, currentFilter.rouguang)
        currentFilterProvider.sesanChanged(multiFilter, currentFilter.sesan)
        currentFilterProvider.anjiaoChanged(multiFilter, currentFilter.anjiao)
        currentFilterProvider.sewenChanged(multiFilter, currentFilter.sewen)

        baoguang_manual.setImageResource(R.drawable.reset_close)
        zaodian_manual.setImageResource(R.drawable.reset_close)
        rouguang_manual.setImageResource(R.drawable.reset_close)
        sesan_manual.setImageResource(R.drawable.reset_close)
        anjiao_manual.setImageResource(R.drawable.reset_close)
        sewen_manual.setImageResource(R.drawable.reset_close)
        rouguang_dot.visibility = View.INVISIBLE
        sesan_dot.visibility = View.INVISIBLE
        anjiao_dot.visibility = View.INVISIBLE
        sewen_dot.visibility = View.INVISIBLE

        // The progress writes still switch each thumb image, because the listeners update the
        // thumb before they check skipProgressCb.
        skipProgressCb = true
        baoguang_seek.progress = (currentFilter.baoguang * 10).toInt()
        zaodian_seek.progress = (currentFilter.zaodian * 100).toInt()
        rouguang_seek.progress = (currentFilter.rouguang * 10).toInt()
        sesan_seek.progress = (currentFilter.sesan * 333.33f).toInt()
        anjiao_seek.progress = (currentFilter.anjiao * 10).toInt()
        sewen_seek.progress = (currentFilter.sewen * 10).toInt()
        skipProgressCb = false
        enableFilterSeekBars()
    }

    /**
     * Handles the return from the app's system settings page. Permissions that are now granted are
     * dropped from the ignored set. Update and popup checks run again if network access is
     * granted, and camera setup runs only if it has not happened yet.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SETTING) {
            // 检查被明确拒绝的权限现在是否已被允许
            for (pms: String in SPUtil.ignoredPermissions) {
                // 如果权限已被允许
                if (ContextCompat.checkSelfPermission(this, pms) == PackageManager.PERMISSION_GRANTED) {
                    // 从禁用列表中移除该权限
                    SPUtil.ignoredPermissions = (SPUtil.ignoredPermissions - pms).toMutableSet()
                }
            }
            // 检查是否有网络权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                // 检查是否有更新
                checkUpdate()
                // 弹窗通知
                checkPopups()
            }
            // 检查是否有相机权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // cameraReady stops a second setLifecycleOwner and a duplicate Listener when the
                // camera was already set up.
                if (cameraReady) {
                    return
                }
                // The camera setup is posted 50 ms later on the main looper instead of running
                // inside the result callback.
                Handler(Looper.getMainLooper()).postDelayed({
                    // 初始化相机
                    camera.setLifecycleOwner(this)
                    camera.addCameraListener(Listener())
                    camera.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE)
                    cameraReady = true
                }, 50)
            }
        }
    }

    /**
     * Each granted permission is removed from the ignored set, and each refused one is added.
     * Because of that, the next request for a refused permission takes the settings-dialog branch
     * of actionOrRequestPermissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // If any of the read permissions was granted, the album opens once after the loop,
            // even when several of them were granted together.
            var permReadFile = false
            if (grantResults.isNotEmpty()) {
                for (index in grantResults.indices) {
                    // 隐藏引导窗口
                    findViewById<View>(R.id.privacy_window).visibility = View.GONE
                    // The privacy banner is hidden inside the loop, so it hides even when every
                    // permission was refused.
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        // 获取了该权限，从禁用列表中移除
                        SPUtil.ignoredPermissions = (SPUtil.ignoredPermissions - permissions[index]).toMutableSet()
                        // 对应权限获得后的事件
                        when (permissions[index]) {
                            // 如果获得了相机权限
                            Manifest.permission.CAMERA -> {
                                // 初始化相机
                                camera.setLifecycleOwner(this)
                                // This setup has no cameraReady check, unlike the one in
                                // onActivityResult.
                                camera.addCameraListener(Listener())
                                camera.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE)
                                cameraReady = true
                            }
                            // 如果获得了网络权限
                            Manifest.permission.INTERNET -> {
                                // 检查是否有更新
                                checkUpdate()
                                // 弹窗通知
                                checkPopups()
                            }
                            // 如果获得了读取权限，标记为需要初始化相册
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO -> permReadFile = true
                        }
                    } else {
                        // 没有该权限，加入禁用列表
                        SPUtil.ignoredPermissions = (SPUtil.ignoredPermissions + permissions[index]).toMutableSet()
                    }
                }
                // Covers the album and photo buttons, which return early while asking for
                // permission.
                if (permReadFile) {
                    // 初始化相册
                    prepareEasyAlbum()
                    // 启动相册
                    EasyAlbum.from(this).start(true) { }
                }
            }
        }
    }

    /**
     * 申请或执行权限或动作
     * @param permissions 所需要的权限（可以传入多个）
     * @param hint 提示文本
     * @param request 为1时，权限被明确拒绝过则引导前往设置
     * @param action 已拥有全部权限时执行的代码段
     * @return 是否已拥有全部权限并执行了动作
     */
    private fun actionOrRequestPermissions(
        permissions: Array<String>, hint: String = "", request: Int = REQUEST, action: () -> Unit = {}
    ): Boolean {
        // 判断是否有所有权限
        val permissionDenied = permissions.any {
            // 缺少该权限
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // 如果权限不存在
        if (permissionDenied) {
            // 权限相关描述
            val permTitleId: String = when (permissions[0]) {
                // The dialog title is chosen from the first permission in the array only. Any
                // other first permission gets an empty title.
                Manifest.permission.CAMERA -> "相机和录音"
                Manifest.permission.INTERNET -> "网络"
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO -> "存储"
                else -> ""
            }
            // 是否有权限被明确拒绝过
            val permRejected: String? = permissions.find { it in SPUtil.ignoredPermissions }
            // 如果没有权限被明确拒绝过
            if (permRejected == null) {
                // 弹出申请权限窗口
                val builder: AlertDialog = AlertDialog.Builder(this)
                    .setMessage("为了更好地为您提供服务，我们需要获取$permTitleId" + "权限")
                    .setPositiveButton("确定") { _, _ ->
                        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION)
                    }.setNegativeButton("取消") { _, _ ->
                        findViewById<View>(R.id.privacy_window).visibility = View.GONE
                    }.create()
                // 设置dialog背景透明
                builder.window?.setDimAmount(0f)
                // The dim amount is set to 0, so the screen behind the dialog stays at full
                // brightness.
                builder.show()
                // 显示横幅
                if (hint != "") {
                    // The banner with the reason appears only when the caller passed hint text.
                    // The dialog's negative button hides it again.
                    findViewById<View>(R.id.privacy_window).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.privacy_window_text).text = hint
                }
            } else {
                // 如果是指引打开权限
                if (request == REQUEST) {
                    // 弹出前往设置的提示窗口
                    AlertDialog.Builder(this)
                        .setMessage("请在设置-应用-OMO复古相机中，打开$permTitleId" + "权限")
                        .setPositiveButton("去设置") { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // Opens this app's details page in system settings. The return comes
                            // into onActivityResult under REQUEST_SETTING.
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivityForResult(intent, REQUEST_SETTING)
                        }
                        .setNegativeButton("取消") { _, _ -> }.show()
                }
            }
            // Every missing-permission path returns false without running the action, so each
            // caller must stop and rely on the result callbacks to continue.
            return false
        }
        // Runs the action at once, on the calling thread, when every permission is already
        // granted.
        action()
        return true
    }

    @Throws(Exception::class)
    fun saveExif(oldFilePath: InputStream?, newFilePath: String?) {
        // Both arguments are forced with !!, so a null stream or path throws NullPointerException
        // before any tag is copied.
        val oldExif = ExifInterface(oldFilePath!!)
        val newExif = ExifInterface(newFilePath!!)
        // 通过反射复制所有以TAG开头的Exif属性
        val cls = ExifInterface::class.java
        // Every public field of ExifInterface whose name starts with TAG is read as a static
        // field. The field's value is the attribute name. Only attributes the source actually has
        // are copied, and saveAttributes writes them into the file at the new path.
        val fields = cls.fields
        for (i in fields.indices) {
            val name = fields[i].name
            if (!TextUtils.isEmpty(name) && name.startsWith("TAG")) {
                val attribute = fields[i].get(cls)?.toString()
                if (attribute != null) {
                    val value: String? = oldExif.getAttribute(attribute)
                    if (value != null) {
                        newExif.setAttribute(attribute, value)
                    }
                }
            }
        }
        newExif.saveAttributes()
    }

    /**
     * 相机闪屏
     */
    private fun flashScreen() {
        // 闪屏
        runOnUiThread {
            // 隐藏网格线
            if (wanggexianOpen) {
                // The grid is hidden for the 50 ms flash and shown again afterwards, provided it
                // is still turned on at that point.
                camera.grid = Grid.OFF
            }
            // This runs on the UI thread because the capture TimerTask calls flashScreen from the
            // Timer thread.
            flashView.visibility = View.VISIBLE
            flashView.postDelayed({
                flashView.visibility = View.GONE
                // 恢复网格线
                if (wanggexianOpen) {
                    camera.grid = Grid.DRAW_3X3
                }
            }, 50)
        }
    }

    /**
     * API 31 and later take the default vibrator from VibratorManager. API 26 and later use a 100
     * ms one-shot effect at default amplitude, and older releases use the plain 100 ms call.
     */
    private fun cameraVibrate() {
        val vibrator: Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.defaultVibrator
        } else {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    100, VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            vibrator.vibrate(100)
        }
    }

    @Throws(IOException::class)
    private fun playCameraShutterSound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.take_sound)?.apply {
                isLooping = false
            }
        }
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
                it.prepare()
            }
            it.start()
        }
        mediaPlayer?.setOnCompletionListener {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Builds the filter sheet once, in onCreate. The tile for the current filter opens
     * FilterDetailActivity with the filter and the list on screen. The result comes back through
     * requestLauncher and activityResultCb into createBottomSheetDialogUpdate, which also updates
     * this tile's icon.
     */
    private fun createBottomSheetDialog() {
        dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_filter, null)
        val imgFilterBtn = sheetView.findViewById<ImageView>(R.id.select_filter_cur_img)
        imgFilterBtn.background = AppCompatResources.getDrawable(
            this,
            currentFilter.icon
        )
        sheetView.findViewById<LinearLayout>(R.id.select_filter_cur_ll).setOnClickListener {
            val intent = Intent(this@MainActivity, FilterDetailActivity::class.java).apply {
                putExtra("filter", currentFilter)
                putParcelableArrayListExtra(
                    "filter_list",
                    ArrayList(adp_filter.getData())
                )
                putExtra("show_top", true)
            }
            // The list is copied into a new ArrayList so that it can go into the intent as a
            // parcelable list extra.
            requestLauncher.launch(intent)
        }
        activityResultCb = {filter, index ->
            createBottomSheetDialogUpdate(this, imgFilterBtn, filter, index)
        }

        rv_filter = sheetView.findViewById(R.id.rv_filter)
        rv_filter.layoutManager = ScrollLayoutManager(this).apply {
            orientation = RecyclerView.HORIZONTAL
        }

        // FilterAdapter receives imgFilterBtn as well, so that it can update the same tile icon.
        adp_filter = FilterAdapter(this, imgFilterBtn, ArrayList())
        rv_filter.adapter = adp_filter

        val tabFilterEffect = sheetView.findViewById<TabLayout>(R.id.select_filter_tab)
        tabFilterEffect.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Switching tabs shows the group list at the same index in filters. A null tab falls
            // back to the list of all filters.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                rv_filter.adapter = adp_filter.apply {
                    setData(filters[tab?.position ?: 0])
                    notifyDataSetChanged()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // 将第5个标签加宽1.3倍
        tabFilterEffect.post {
            // Posted so that the tab views exist. Child 0 is the TabLayout's tab container and
            // child 4 is the fifth tab, so with fewer than five tabs getChildAt returns null and
            // the next line throws.
            val tabView = tabFilterEffect.getChildAt(0) as ViewGroup

            val tabs = tabView.getChildAt(4)

            val layoutParams = tabs.layoutParams

            layoutParams.width = (layoutParams.width * 1.3).toInt()

            tabs.layoutParams = layoutParams
        }


        rv_effect = sheetView.findViewById(R.id.rv_effect)
        rv_effect.layoutManager = ScrollLayoutManager(this).apply {
            orientation = RecyclerView.HORIZONTAL
        }

        // Starts empty. select_filter fills it each time the sheet opens.
        adp_effect = EffectAdapter(this, ArrayList())
        rv_effect.adapter = adp_effect
        dialog.setContentView(sheetView)
        dialog.setOnShowListener {
            // The dim amount is set to 0 when the sheet is shown, so the preview behind it stays
            // at full brightness.
            dialog.window?.setDimAmount(0f)
        }
        // design_bottom_sheet is the Material sheet container inside the dialog. The !! relies on
        // it being there after setContentView.
        val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        BottomSheetBehavior.from(bottomSheet).apply {
            // The sheet opens at a 420 dp peek height and cannot be dragged.
            peekHeight = Utils.dp2px(420f)
            isDraggable = false
        }
    }

    /**
     * Lets other classes, which have no access to the private overload, pass the sheet's icon view
     * together with a chosen filter and index.
     */
    internal fun createBottomSheetDialogUpdate(imgFilterBtn: ImageView, filter: Filter?, index: Int?) =
        createBottomSheetDialogUpdate(this, imgFilterBtn, filter, index)

    /**
     * Acts only for a non-null filter with a real index, since -1 is the launcher's default. The
     * LUT is swapped first and then currentFilter, so currentFilterProvider and the new
     * multiFilter come from the new name. The filter's stored values are then pushed into the
     * chain, the icons, dots and bars are updated, and the camera gets the chain last.
     */
    private fun createBottomSheetDialogUpdate(self: MainActivity, imgFilterBtn: ImageView, filter: Filter?, index: Int?) {
        if (filter != null && index != null && index != -1) {
            LutEncryptUtil.loadLutBitmap(this@MainActivity, filter.lutName)?.also {
                LutFilter.setBitmap(it)
            }

            self.currentFilter = filter
            self.selectFilterImg.background = AppCompatResources.getDrawable(
                self,
                filter.icon
            )
            // A fresh chain is taken from the new provider. The change calls below then fill it
            // with the values stored on the filter.
            self.multiFilter = self.currentFilterProvider.filter
            self.camera.exposureCorrection = self.currentFilter.baoguangValue * 4.86f
            self.currentFilterProvider.zaodianChanged(
                self.multiFilter,
                self.currentFilter.zaodianValue
            )
            self.currentFilterProvider.rouguangChanged(
                self.multiFilter,
                self.currentFilter.rouguangValue
            )
            self.currentFilterProvider.sesanChanged(
                self.multiFilter,
                self.currentFilter.sesanValue
            )
            self.currentFilterProvider.anjiaoChanged(
                self.multiFilter,
                self.currentFilter.anjiaoValue
            )
            self.currentFilterProvider.sewenChanged(
                self.multiFilter,
                self.currentFilter.sewenValue
            )
            // 默认为全部自动
            self.baoguangAuto = true
            // The auto flags are set to true even when a stored value differs from its default.
            // The icons and dots below still follow that comparison.
            self.zaodianAuto = true
            self.rouguangAuto = true
            self.sesanAuto = true
            self.anjiaoAuto = true
            self.sewenAuto = true
            self.baoguang_manual.setImageResource(
                if (self.currentFilter.baoguangValue == self.currentFilter.baoguang) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.zaodian_manual.setImageResource(
                if (self.currentFilter.zaodianValue == self.currentFilter.zaodian) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.rouguang_manual.setImageResource(
                if (self.currentFilter.rouguangValue == self.currentFilter.rouguang) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.sesan_manual.setImageResource(
                if (self.currentFilter.sesanValue == self.currentFilter.sesan) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.anjiao_manual.setImageResource(
                if (self.currentFilter.anjiaoValue == self.currentFilter.anjiao) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.sewen_manual.setImageResource(
                if (self.currentFilter.sewenValue == self.currentFilter.sewen) R.drawable.reset_close
                else R.drawable.reset_open
            )
            self.rouguang_dot.visibility =
                if (self.currentFilter.rouguangValue == self.currentFilter.rouguang) View.INVISIBLE else View.VISIBLE
            self.sesan_dot.visibility =
                if (self.currentFilter.sesanValue == self.currentFilter.sesan) View.INVISIBLE else View.VISIBLE
            self.anjiao_dot.visibility =
                if (self.currentFilter.anjiaoValue == self.currentFilter.anjiao) View.INVISIBLE else View.VISIBLE
            self.sewen_dot.visibility =
                if (self.currentFilter.sewenValue == self.currentFilter.sewen) View.INVISIBLE else View.VISIBLE
            self.skipProgressCb = true
            self.baoguang_seek.progress = (filter.baoguangValue * 10).toInt()
            self.zaodian_seek.progress = (filter.zaodianValue * 100).toInt()
            self.rouguang_seek.progress = (filter.rouguangValue * 10).toInt()
            self.sesan_seek.progress = (filter.sesanValue * 333.33f).toInt()
            self.anjiao_seek.progress = (filter.anjiaoValue * 10).toInt()
            self.sewen_seek.progress = (filter.sewenValue * 10).toInt()
            self.skipProgressCb = false
            self.enableFilterSeekBars()
            // The chain is installed only after every value has been applied to it.
            camera.setFilter(multiFilter)

            SPUtil.lastFilter = filter.name

            adp_filter.notifyDataSetChanged()
            imgFilterBtn.background = AppCompatResources.getDrawable(
                this,
                filter.icon
            )
            // Scrolls the list to the chosen item. index is the position reported by the detail
            // screen.
            rv_filter.smoothScrollToPosition(index)

            // Shows the filter's keywords as large text: the first two joined with a middle dot,
            // or the first one alone. An empty keyword list would throw IndexOutOfBoundsException.
            runOnUiThread {
                self.showFadeText(
                    if (filter.keyword.size > 1) "${filter.keyword[0]}·${filter.keyword[1]}" else filter.keyword[0],
                    "",
                    "",
                    0
                )
            }
        }
    }

    /**
     * Fills the update dialog from the Update. Literal backslash-n sequences in the content become
     * real line breaks.
     */
    private fun initUpdateView(update: Update?, isForce: Boolean) {
        updateView = LayoutInflater.from(this).inflate(R.layout.dialog_update, null)
        update_close = updateView.findViewById(R.id.update_close)
        update_code = updateView.findViewById(R.id.update_code)
        update_btn = updateView.findViewById(R.id.update_btn)
        update_cancel = updateView.findViewById(R.id.update_cancel)
        update_new = updateView.findViewById(R.id.update_new)
        update_text = updateView.findViewById(R.id.update_text)
        update_code.text = "v${update?.versionName}"
        update_new.text = "v${update?.versionName} 新增内容"
        val text = update?.versionContent?.replace("\\n", "\n")
        update_text.text = text.toString()
        // A forced update hides both ways to dismiss. setCancelable(false) and
        // setCanceledOnTouchOutside(false) below also block back and outside taps.
        if (isForce) {
            update_close.visibility = View.GONE
            update_cancel.visibility = View.GONE
        } else {
            update_close.setOnClickListener {
                updateDialog.dismiss()
            }
            update_cancel.setOnClickListener {
                // Only cancel stores the skip code. The close button dismisses the dialog without
                // storing it, so the same version is offered again next time.
                if (update != null) {
                    SPUtil.skipVersionCode = update.versionCode
                }
                updateDialog.dismiss()
            }
        }
        update_btn.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update?.downloadUrl)))
        }
        // The window size can only be changed after show. On a 1080×2400 screen the dialog becomes
        // 2400/2 = 1200 px high and 1080/1.35 = 800 px wide.
        updateDialog = androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setView(updateView)
                .setCancelable(!isForce)
                .create()
        updateDialog.setCanceledOnTouchOutside(!isForce)
        updateDialog.show()
        val window = updateDialog.window
        if(window != null) {
            val params = window.attributes
            params.height = resources.displayMetrics.heightPixels / 2
            params.width = (resources.displayMetrics.widthPixels / 1.35).toInt()
            window.attributes = params
        }
    }

    private fun updateFilter(t: Filter?) {
    }

    /**
     * @param text1 表面提示文字1
     * @param text2 表面提示文字2
     * @param text3 表面提示文字3
     * @param icon  表面提示ICON
     */
    private fun showFadeText(text1: String, text2: String, text3: String, icon: Int) {
        // There are two display modes. Non-empty text1 fades in the large fade_text1 alone. Empty
        // text1 fades in the fade_ll row with text2, text3 and the icon. A running animation of
        // the other mode is cleared first, so the two never show at the same time.
        if (fade_text1.animation != null && text1.isEmpty()) {
            fade_text1.clearAnimation()
            fade_text1.visibility = View.GONE
        }
        if (fade_ll.animation != null && text1.isNotEmpty()) {
            fade_ll.clearAnimation()
            fade_ll.visibility = View.GONE
        }
        fade_text1.text = text1
        fade_text2.text = text2
        fade_text3.text = text3
        // An icon of 0 clears the icon's background, as the keyword display in
        // createBottomSheetDialogUpdate does.
        if (icon != 0) {
            fade_icon.background = AppCompatResources.getDrawable(this, icon)
        } else {
            fade_icon.background = null
        }
        // fade_in and fade_out_1000 are shared, so each call replaces their listeners. Only the
        // most recent call's view gets the fade-out and the hiding at the end.
        if (text1.isNotEmpty()) {
            fade_in.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    fade_text1.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    fade_text1.startAnimation(fade_out_1000)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            fade_out_1000.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    fade_text1.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })


            fade_text1.startAnimation(fade_in)
        } else {
            fade_in.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    fade_ll.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    fade_ll.startAnimation(fade_out_1000)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            fade_out_1000.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    fade_ll.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            fade_ll.startAnimation(fade_in)
        }
        // Makes fade_text1 visible at once, before the animation's start callback runs.
        if (text1.isNotEmpty())
            fade_text1.visibility = View.VISIBLE
    }

    /**
     * Both helpers set the drawable's alpha as well as the enabled flag, so the view must already
     * have an image, or drawable is null and the call throws.
     */
    private fun ImageView.enable() {
        isEnabled = true
        drawable.alpha = 255
    }

    private fun ImageView.disable() {
        isEnabled = false
        drawable.alpha = 128
    }

    /**
     * Inserts an empty row into the external images table, so MediaStore chooses the name and
     * location. It then writes a JPEG at quality 100 through an output stream that use closes. If
     * the insert returns no URI nothing is written, and the bitmap is still recycled when recycle
     * is true, even after a failure.
     */
    fun saveBitmapToSystemAlbum(bitmap: Bitmap, recycle: Boolean) {
        var fos: OutputStream? = null
        var imageUri: Uri? = null
        val contentValues = ContentValues()
        try {
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (imageUri != null) {
                fos = contentResolver.openOutputStream(imageUri, "rw")
            }
            if (fos != null) {
                fos.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }
            }
        } catch (e: Exception) {
            Logger.e("MainActivity", "Failed to save image file: ${e.message}", e)
        } finally {
            if (recycle) {
                bitmap.recycle()
            }
        }
    }

    /**
     * The time is given in milliseconds and multiplied by 1000 because the retriever takes
     * microseconds, so 1000 ms becomes 1,000,000 µs. OPTION_CLOSEST_SYNC returns the nearest sync
     * frame, which can lie a little away from the requested time. Errors return null, and the
     * retriever is released in every case.
     */
    fun getFrameAtTime(filePath: String, timeMillis: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(filePath)
            return retriever.getFrameAtTime((timeMillis * 1000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            Logger.e("MainActivity", "Failed to get frame at time: ${e.message}", e)
        } finally {
            retriever.release()
        }
        return null
    }

    /**
     * Keeps a centred region scale times the size of the input. For example, 4000×3000 at 0.5
     * gives margins of 1000 and 750 and a 2000×1500 result. The input is recycled, so callers must
     * not use it afterwards. A scale above 1 gives negative margins, and createBitmap throws for
     * those.
     */
    fun centerCropBitmap(bitmap: Bitmap, scale: Float): Bitmap {
        val marginLeft = ((bitmap.width - bitmap.width * scale) / 2).toInt()
        val marginTop = ((bitmap.height - bitmap.height * scale) / 2).toInt()
        val right = (marginLeft + bitmap.width * scale).toInt()
        val bottom = (marginTop + bitmap.height * scale).toInt()
        val outBitmap = Bitmap.createBitmap(
            bitmap,
            marginLeft,
            marginTop,
            right - marginLeft,
            bottom - marginTop
        ).copy(Bitmap.Config.ARGB_8888, true) // mutable: the timestamp is drawn onto the crop
        bitmap.recycle()
        return outBitmap
    }

    /**
     * Steps the aspect type 0 → 1 → 2 → 0 and gives the camera and the focus box the same margins.
     * Each branch sets all four margins, so nothing from the previous type is left over. Setting
     * qiehuafuType also stores it and checks the current effect against the new type.
     */
    private fun resizeCamera() {
        val params = camera.layoutParams as ViewGroup.MarginLayoutParams
        val paramsFocus = focusBox.layoutParams as ViewGroup.MarginLayoutParams
        when (qiehuafuType) {
            0 -> {
                qiehuafuType = 1
                qiehuafu.setImageResource(R.drawable.qiehuafu_169)
                //切换16:9
                val margin = (cameraWidth - cameraHeight * 9 / 16) / 2
                // For a first layout of 1080×1440, the 135 px side margins leave 810×1440, which
                // is 9:16. The 1:1 branch's 180 px top and bottom margins leave 1080×1080.
                params.topMargin = 0
                params.bottomMargin = 0
                params.leftMargin = margin
                params.rightMargin = margin
                paramsFocus.topMargin = 0
                paramsFocus.bottomMargin = 0
                paramsFocus.leftMargin = margin
                paramsFocus.rightMargin = margin
            }
            1 -> {
                qiehuafuType = 2
                qiehuafu.setImageResource(R.drawable.qiehuafu_11)
                //切换1:1
                val margin = (cameraHeight - cameraWidth) / 2
                params.topMargin = margin
                params.bottomMargin = margin
                params.leftMargin = 0
                params.rightMargin = 0
                paramsFocus.topMargin = margin
                paramsFocus.bottomMargin = margin
                paramsFocus.leftMargin = 0
                paramsFocus.rightMargin = 0
            }
            else -> {
                qiehuafuType = 0
                qiehuafu.setImageResource(R.drawable.qiehuafu_43)
                //切换4:3
                params.topMargin = 0
                // Type 0 uses the full view from the first layout, with no margins.
                params.bottomMargin = 0
                params.leftMargin = 0
                params.rightMargin = 0
                paramsFocus.topMargin = 0
                paramsFocus.bottomMargin = 0
                paramsFocus.leftMargin = 0
                paramsFocus.rightMargin = 0
            }
        }
        camera.layoutParams = params
        focusBox.layoutParams = paramsFocus
    }

    /**
     * Inner class, so its callbacks read and write the activity's camera, filter and view state
     * directly.
     */
    inner class Listener : CameraListener() {

        /**
         * Every open sets up the chain again from scratch, after a lens flip, an aspect change or
         * a lens switch alike. It turns the torch back on for video, fades out the cover image,
         * rebuilds multiFilter from the saved values and syncs every icon, dot and bar. Then it
         * installs the chain and adds or removes the timestamp overlay.
         */
        override fun onCameraOpened(options: CameraOptions) {
            Logger.d("MainActivity", "onCameraOpened!")
            focusBox.setCamera(camera)
            // In video mode on the back camera the torch comes back on after a reopen, through the
            // same two paths as the flash button.
            if (shanguangdengOpen && camera.mode == Mode.VIDEO) {
                if (camera.facing == Facing.BACK) {
                    if (Camera2Engine.shouldToggleTorch()) {
                        Camera2Engine.toggleTorch(true)
                    } else {
                        camera.flash = Flash.TORCH
                    }
                }
            }
            fade_out_500.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    cameraPreview.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            // The cover starts fading 500 ms after the open. Any animation still running on it is
            // cleared first, and the listener above hides it when the fade ends.
            cameraPreview.postDelayed({
                if (cameraPreview.animation != null) {
                    cameraPreview.clearAnimation()
                }
                cameraPreview.startAnimation(fade_out_500)
            }, 500)


            // A new chain is taken from the provider and then filled from the stored values, not
            // the defaults. Values the user changed therefore survive a reopen.
            multiFilter = currentFilterProvider.filter
            camera.setExposureCorrection(currentFilter.baoguangValue * 4.86f)
            currentFilterProvider.zaodianChanged(multiFilter, currentFilter.zaodianValue)
            currentFilterProvider.rouguangChanged(multiFilter, currentFilter.rouguangValue)
            currentFilterProvider.sesanChanged(multiFilter, currentFilter.sesanValue)
            currentFilterProvider.anjiaoChanged(multiFilter, currentFilter.anjiaoValue)
            currentFilterProvider.sewenChanged(multiFilter, currentFilter.sewenValue)
// false/true  对应  重置/撤销
            baoguang_manual.setImageResource(if (currentFilter.baoguangValue == currentFilter.baoguang) R.drawable.reset_close else R.drawable.reset_open)
            // Each icon shows reset_open when its stored value differs from the filter's default.
            zaodian_manual.setImageResource(if (currentFilter.zaodianValue == currentFilter.zaodian) R.drawable.reset_close else R.drawable.reset_open)
            rouguang_manual.setImageResource(if (currentFilter.rouguangValue == currentFilter.rouguang) R.drawable.reset_close else R.drawable.reset_open)
            sesan_manual.setImageResource(if (currentFilter.sesanValue == currentFilter.sesan) R.drawable.reset_close else R.drawable.reset_open)
            anjiao_manual.setImageResource(if (currentFilter.anjiaoValue == currentFilter.anjiao) R.drawable.reset_close else R.drawable.reset_open)
            sewen_manual.setImageResource(if (currentFilter.sewenValue == currentFilter.sewen) R.drawable.reset_close else R.drawable.reset_open)

            rouguang_dot.visibility =
                if (currentFilter.rouguangValue == currentFilter.rouguang) View.INVISIBLE else View.VISIBLE
            sesan_dot.visibility =
                if (currentFilter.sesanValue == currentFilter.sesan) View.INVISIBLE else View.VISIBLE
            anjiao_dot.visibility =
                if (currentFilter.anjiaoValue == currentFilter.anjiao) View.INVISIBLE else View.VISIBLE
            sewen_dot.visibility =
                if (currentFilter.sewenValue == currentFilter.sewen) View.INVISIBLE else View.VISIBLE

            // The bars are written while skipProgressCb is true, so the values just applied are
            // not applied again and the auto flags are left alone.
            skipProgressCb = true
            baoguang_seek.progress = (currentFilter.baoguangValue * 10).toInt()
            zaodian_seek.progress = (currentFilter.zaodianValue * 100).toInt()
            rouguang_seek.progress = (currentFilter.rouguangValue * 10).toInt()
            sesan_seek.progress = (currentFilter.sesanValue * 333.33f).toInt()
            anjiao_seek.progress = (currentFilter.anjiaoValue * 10).toInt()
            sewen_seek.progress = (currentFilter.sewenValue * 10).toInt()
            skipProgressCb = false
            enableFilterSeekBars()

            // Installed last, after every change call above has filled the chain.
            camera.filter = multiFilter

            if (SPUtil.addTimestamp) {
                // The overlay is rebuilt only when the style has changed. The old view is removed
                // only if one was attached, which a non-null timestampStyle shows.
                if (timestampStyle == null || timestampStyle != Timestamp.currentStyle) {
                    if (timestampStyle != null) {
                        camera.removeView(timestamp)
                    }
                    timestampStyle = Timestamp.currentStyle

                    timestamp = Timestamp.getTimestamp(
                        this@MainActivity, Date()
                    )
                    // Index -1 appends the view. It is drawn on the preview and on video
                    // snapshots, but not on picture snapshots, so live clips and videos carry it.
                    camera.addView(timestamp, -1, OverlayLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        drawOnPreview = true
                        drawOnPictureSnapshot = false
                        drawOnVideoSnapshot = true
                        gravity = Gravity.BOTTOM or Gravity.END
                        setMargins(
                            0,
                            0,
                            Utils.dp2px(14f),
                            Utils.dp2px(14f)
                        )
                    })
                }
            } else {
                if (timestampStyle != null) {
                    camera.removeView(timestamp)
                }
                timestampStyle = null
            }
        }

        /**
         * Restores the cover, turns the torch or flash off and releases the filter chain before
         * the base handler runs. Only a MultiFilter is released here: it destroys just the programs
         * GL made for it, while a bare filter (the NoFilter a mode switch sets) has no program until
         * the preview's GL drawer creates it, and that drawer destroys it itself.
         */
        override fun onCameraClosed() {
            Logger.d("MainActivity", "onCameraClosed!")
            if (cameraPreview.animation != null) {

                cameraPreview.clearAnimation()
            }
            cameraPreview.visibility = View.VISIBLE

            if (Camera2Engine.shouldToggleTorch()) {
                Camera2Engine.toggleTorch(false)
            } else {
                camera.flash = Flash.OFF
            }
            (camera.filter as? MultiFilter)?.onDestroy()
            super.onCameraClosed()
        }

        /**
         * Camera errors are only logged, with their reason code.
         */
        override fun onCameraError(exception: CameraException) {
            Logger.e("MainActivity", "Got CameraException #" + exception.reason, exception)
        }

        /**
         * The torch turns off 300 ms after the picture arrives. Decoding and saving run on the IO
         * dispatcher.
         */
        override fun onPictureTaken(result: PictureResult) {
            Logger.d("MainActivity", "onPictureTaken!")
            camera.postDelayed({
                if (Camera2Engine.shouldToggleTorch()) {
                    Camera2Engine.toggleTorch(false)
                } else {
                    camera.flash = Flash.OFF
                }
            }, 300)
            lifecycleScope.launch(Dispatchers.IO) {
                PictureTakenTask(this@MainActivity, result).save()
            }

        }

        override fun onVideoRecordingStart() {
            Logger.d("MainActivity", "onVideoRecordingStart")
        }

        override fun onVideoRecordingEnd() {
            Logger.d("MainActivity", "onVideoRecordingEnd")
        }

        override fun onVideoTaken(result: VideoResult) {
            Logger.d("MainActivity", "onVideoTaken!")
            // Only a clip that finishes while the mode is PICTURE and live photo is still on takes
            // the live-photo path. A live clip whose toggle was turned off during its 2 s goes to
            // the album save task instead.
            if (camera.mode == Mode.PICTURE && livePhotoOpen) {
                // The value 1000 is passed to VideoTakenTask only when flash was on, and 0
                // otherwise.
                val flashOffTime = if (shanguangdengOpen) 1000 else 0
                if (Camera2Engine.shouldToggleTorch()) {
                    Camera2Engine.toggleTorch(false)
                } else {
                    camera.flash = Flash.OFF
                }
                livePhotoHint.visibility = View.GONE
                livePhotoLoading.visibility = View.GONE
                // The live-photo icon grows by 6 dp in both width and height once the clip has
                // arrived.
                val lp = livePhoto.layoutParams
                lp.width += Utils.dp2px(6f)
                lp.height += Utils.dp2px(6f)
                livePhoto.layoutParams = lp
                lifecycleScope.launch(Dispatchers.IO) {
                    VideoTakenTask(this@MainActivity, result, flashOffTime).save()
                }

            } else {
                // Ordinary recordings go to the album save task on the IO dispatcher.
                lifecycleScope.launch(Dispatchers.IO) {
                    VideoAlbumSaveTask(this@MainActivity, result).save()
                }
            }

        }

        /**
         * Each tap to focus clicks the baoguang reset icon, which brings the exposure back to the
         * filter's default and moves the bar to match.
         */
        override fun onAutoFocusStart(point: PointF) {
            Logger.d("MainActivity", "onAutoFocusStart: at $point")
            baoguang_manual.performClick()
        }

        /**
         * Maps the camera's correction onto the bar. Values below -7.2 or above 7.2 pin it at -20
         * or 20, and anything else becomes newValue/0.36 rounded, so 1.0 gives 2.78, rounded to 3.
         * The write is not wrapped in skipProgressCb, so a changed progress goes through the bar's
         * listener. That listener clears baoguangAuto and sets the correction to 4.86×3/10 =
         * 1.458.
         */
        override fun onExposureCorrectionChanged(
            newValue: Float,
            bounds: FloatArray,
            fingers: Array<PointF>?
        ) {
            Logger.d("MainActivity", "onExposureCorrectionChanged: $newValue")
            when {
                newValue < -0.36f * 20 -> baoguang_seek.progress = -20
                newValue > 0.36f * 20 -> baoguang_seek.progress = 20
                else -> baoguang_seek.progress = (newValue / 0.36f).roundToInt()
            }

        }

        /**
         * Turns a zoom value into a lens label on the back camera only. A zoom written by the lens
         * button is skipped once, because of skipZoomChangedCb.
         */
        override fun onZoomChanged(
            newValue: Float,
            bounds: FloatArray,
            fingers: Array<PointF>?
        ) {
            Logger.d("MainActivity", "onZoomChanged: $newValue")
            if (camera.facing == Facing.FRONT) {
                return
            }
            if (skipZoomChangedCb) {
                skipZoomChangedCb = false
                return
            }

            // The shown zoom is base + newValue × step for the current back lens. For index 0,
            // newValue 0.5 gives 1 + 4.5 = 5.5. For index 1, 0.5 gives 2 + 4 = 6.0. Any other
            // index gives 0.5 + 0.2 = 0.7.
            val base = when (Camera2Engine.currentBackCameraIdx) {
                0 -> 1.0
                1 -> 2.0
                else -> 0.5
            }
            val step = when (Camera2Engine.currentBackCameraIdx) {
                0 -> 9.0
                1 -> 8.0
                else -> 0.4
            }
            // Indexes 0 and 1 round to whole labels near their ends, below 1.1 or 2.1 and above
            // 9.9. The other lens always shows one decimal place, and String.format uses the
            // default locale's decimal separator.
            val currentZoom = base + newValue * step
            when (Camera2Engine.currentBackCameraIdx) {
                0 -> when {
                    currentZoom < 1.1 -> cameraIdTv.text = "1"
                    currentZoom > 9.9 -> cameraIdTv.text = "10"
                    else -> cameraIdTv.text = String.format("%.1f", currentZoom)
                }
                1 -> when {
                    currentZoom < 2.1 -> cameraIdTv.text = "2"
                    currentZoom > 9.9 -> cameraIdTv.text = "10"
                    else -> cameraIdTv.text = String.format("%.1f", currentZoom)
                }
                else -> cameraIdTv.text = String.format("%.1f", currentZoom)
            }
        }

    }
}
