package com.velnetia.omocam.demo

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.media.MediaPlayer
import android.text.Layout.Alignment
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.filter.MultiFilter
import com.velnetia.omocam.R
import com.velnetia.omocam.adapter.BaseRecyclerViewAdapter
import com.velnetia.omocam.entity.Effect
import com.velnetia.omocam.entity.EffectItem
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.view.timestamp.Timestamp
import java.util.Timer

class MainActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val NO_REQUEST = 0
        private const val REQUEST = 1

        //权限请求
        private const val REQUEST_PERMISSION = 10000

        //权限设置
        private const val REQUEST_SETTING = 10001
    }

    /**
     * Each lazy lookup runs on first access and caches its result for the life of the activity.
     * The first access to any of these views must therefore happen after the layout is set.
     */
    private val cameraPreview by lazy { findViewById<FrameLayout>(R.id.camera_preview) }
    private val flashView by lazy { findViewById<FrameLayout>(R.id.flash_view) }
    private val cameraCard by lazy { findViewById<MaterialCardView>(R.id.camera_card) }
    private val focusBox by lazy { findViewById<FrameLayout>(R.id.focus_box) }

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

    private val baoguang_manual by lazy { findViewById<TextView>(R.id.baoguang_manual) }
    private val zaodian_manual by lazy { findViewById<TextView>(R.id.zaodian_manual) }
    private val rouguang_manual by lazy { findViewById<TextView>(R.id.rouguang_manual) }
    private val sesan_manual by lazy { findViewById<TextView>(R.id.sesan_manual) }
    private val anjiao_manual by lazy { findViewById<TextView>(R.id.anjiao_manual) }
    private val sewen_manual by lazy { findViewById<TextView>(R.id.sewen_manual) }

    private val rouguang_dot by lazy { findViewById<ImageView>(R.id.rouguang_dot) }
    private val sesan_dot by lazy { findViewById<ImageView>(R.id.sesan_dot) }
    private val anjiao_dot by lazy { findViewById<ImageView>(R.id.anjiao_dot) }
    private val sewen_dot by lazy { findViewById<ImageView>(R.id.sewen_dot) }

    private val toolbox_ll by lazy { findViewById<LinearLayout>(R.id.toolbox_ll) }
    private val selectPhoto by lazy { findViewById<FrameLayout>(R.id.select_photo) }
    private val livePhoto by lazy { findViewById<ImageView>(R.id.live_photo) }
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

    private val livePhotoLoading by lazy { findViewById<LinearLayout>(R.id.live_photo_loading) }
    private val livePhotoHint by lazy { findViewById<TextView>(R.id.live_photo_hint) }
    private val chongzhi_ll by lazy { findViewById<LinearLayout>(R.id.chongzhi_ll) }
    private val chongzhi_cancel by lazy { findViewById<TextView>(R.id.chongzhi_cancel) }
    private val chongzhi_confirm by lazy { findViewById<TextView>(R.id.chongzhi_confirm) }

    private val take by lazy { findViewById<ImageView>(R.id.take) }
    private val deng by lazy { findViewById<ImageView>(R.id.deng) }
    private val selectFilter by lazy { findViewById<View>(R.id.select_filter) }
    private val selectFilterImg by lazy { findViewById<ImageView>(R.id.select_filter_img) }
    private val xiangce by lazy { findViewById<View>(R.id.xiangce) }
    private val xiangceImg by lazy { findViewById<ImageView>(R.id.xiangce_img) }
    private val baoguangBtn by lazy { findViewById<ImageView>(R.id.baoguang_btn) }
    private val cameraIdTv by lazy { findViewById<TextView>(R.id.camera_id) }
    private val zaodianBtn by lazy { findViewById<ImageView>(R.id.zaodian_btn) }
    private val vip by lazy { findViewById<RelativeLayout>(R.id.vip) }
    private val vipIcon by lazy { findViewById<ImageView>(R.id.vip_icon) }
    private val setting by lazy { findViewById<ImageView>(R.id.setting) }
    private val cameraSwitchIv by lazy { findViewById<ImageView>(R.id.camera_switch_iv) }
    private val cameraSwitchLeft by lazy { findViewById<View>(R.id.camera_switch_left) }
    private val cameraSwitchRight by lazy { findViewById<View>(R.id.camera_switch_right) }
    private val cameraRecord by lazy { findViewById<FrameLayout>(R.id.camera_record) }
    private val cameraRecordIv by lazy { findViewById<ImageView>(R.id.camera_record_iv) }
    private val cameraRecordTv by lazy { findViewById<TextView>(R.id.camera_record_tv) }

    private val fade_ll by lazy { findViewById<LinearLayout>(R.id.fade_ll) }
    private val fade_text1 by lazy { findViewById<TextView>(R.id.fade_text1) }
    private val fade_text2 by lazy { findViewById<TextView>(R.id.fade_text2) }
    private val fade_text3 by lazy { findViewById<TextView>(R.id.fade_text3) }
    private val fade_icon by lazy { findViewById<ImageView>(R.id.fade_icon) }

    //update dialog
    private var update_close: ImageView? = null
    private var update_code: TextView? = null
    private var update_text: TextView? = null
    private var update_new: TextView? = null
    private var update_cancel: TextView? = null
    private var update_btn: Button? = null
    private var updateDialog: AlertDialog? = null
    private var updateView: View? = null

    //global
    private var baoguangAuto: Boolean = false
    private var zaodianAuto: Boolean = false
    private var rouguangAuto: Boolean = false
    private var sesanAuto: Boolean = false
    private var anjiaoAuto: Boolean = false
    private var sewenAuto: Boolean = false

    private var livePhotoOpen: Boolean = false
    private var wanggexianOpen: Boolean = false
    private var qiehuafuType: Int = 0
    private var dingshiqiState: Int = 0
    private var shanguangdengOpen: Boolean = false

    private var livePhotoState: Int = 0

    private var skipProgressCb: Boolean = false
    private var skipZoomChangedCb: Boolean = false

    private var requestLauncher: ActivityResultLauncher<Intent>? = null
    private var activityResultCb: RequestCallback? = null

    /**
     * Unlike adp_filter, this adapter is not private, so other classes can read or replace it.
     */
    var adp_effect: BaseRecyclerViewAdapter<EffectItem>? = null
    private var adp_filter: BaseRecyclerViewAdapter<Filter>? = null

    private var rv_effect: RecyclerView? = null
    private var rv_filter: RecyclerView? = null

    private var filters: List<List<Filter>>? = null
    private var multiFilter: MultiFilter? = null
    private var dialog: BottomSheetDialog? = null

    /**
     * These are public and mutable, so code outside this class can change the current selection
     * without going through this activity.
     */
    var currentFilter: Filter? = null
    var currentEffect: Effect? = null
    var currentSubEffect: Int = 0

    var lastExpandEffect: Effect? = null

    private var camera: CameraView? = null
    /**
     * Both stay 0 until they are assigned. Any ratio computed from them must guard against
     * dividing by zero.
     */
    private var cameraWidth: Int = 0
    private var cameraHeight: Int = 0
    private var cameraReady = false

    private var fade_in: Animation? = null
    private var fade_out_500: Animation? = null
    private var fade_out_1000: Animation? = null

    private var timestamp: TextView? = null
    /**
     * The two colours are packed ARGB. 0xFFFFA500 exceeds Int.MAX_VALUE, so Kotlin reads it as a
     * Long, and toInt() keeps its 32 bits as a negative Int. The style is built during field
     * initialisation, before the activity has its own resources, so every size below uses
     * Resources.getSystem() display metrics.
     */
    private var timestampStyle = Timestamp.TimestampStyle(
        TypedValue().let { obj: TypedValue ->
            obj.type = TypedValue.TYPE_DIMENSION
            // data holds a pixel count that is fixed once, when the activity object is created.
            // For example, 16sp at density 2.0 and font scale 1.0 gives 32 px. A later font-scale
            // change is not picked up by this value.
            obj.data = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16f, Resources.getSystem().displayMetrics
            ).toInt()
            obj
        },
        0x00000000, 0xFFFFA500.toInt(),
        0, Color.TRANSPARENT, 0,
        Alignment.ALIGN_NORMAL,
        TypedValue().let { obj: TypedValue ->
            obj.type = TypedValue.TYPE_DIMENSION
            // toInt() truncates instead of rounding. 10dp at density 2.625 is 26.25 px and is
            // stored as 26.
            obj.data = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10f, Resources.getSystem().displayMetrics
            ).toInt()
            obj
        },
        TypedValue().let { obj: TypedValue ->
            obj.type = TypedValue.TYPE_DIMENSION
            // This is the same conversion as the value above, so at the same density both hold the
            // same pixel count.
            obj.data = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10f, Resources.getSystem().displayMetrics
            ).toInt()
            obj
        }
    )

    /**
     * A MediaPlayer holds native resources until release() is called on it. Drop this reference
     * only after releasing the player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var remainingTime: Long = 15000
    private var recordTime: Long = 0
    private var delayTimer: Long = 0
    /**
     * java.util.Timer runs its tasks on its own background thread. Any view change made from a
     * task must be posted to the main thread. A cancelled Timer cannot schedule again, so a new
     * instance is needed after cancel().
     */
    private var timer: Timer? = null

    /**
     * A running ObjectAnimator keeps a reference to its target view. Holding these references lets
     * the animators be cancelled.
     */
    private var smallDengBlinkAnim: ObjectAnimator? = null
    private var bigDengBlinkAnim: ObjectAnimator? = null
    private var lastTimerIcon: Int = 0

}

/**
 * A private top-level typealias is visible only in this file. Code in other files must spell out
 * the function type (Filter, Int) -> Unit instead.
 */
private typealias RequestCallback = (Filter, Int) -> Unit
