package com.velnetia.omocam.demo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.otaliastudios.cameraview.filter.MultiFilter
import com.velnetia.omocam.Constant
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Effect
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.CircleLoadingView
import com.velnetia.omocam.view.FocusBoxView
import java.util.Timer

/**
 * Main camera screen. It acts as the click listener for its own views.
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    companion object

    /**
     * Holds a single pending handler, so assigning a new one replaces any earlier one.
     */
    private var activityResultCb: ((filter: Filter?, index: Int?) -> Unit)? = null

    // UI
    private val cameraPreview by lazy { findViewById<ImageView>(R.id.camera_preview) }
    /**
     * Each view is looked up on first access and the result is cached. None of these may be
     * touched before setContentView, or the null lookup result is kept for good.
     */
    private val flashView by lazy { findViewById<View>(R.id.flash_view) }
    private val cameraCard by lazy { findViewById<ConstraintLayout>(R.id.camera_card_cl) }
    private val focusBox by lazy { findViewById<FocusBoxView>(R.id.focus_box) }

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
    private val baoguang_manual by lazy { findViewById<ImageView>(R.id.baoguang_manual) }
    private val zaodian_manual by lazy { findViewById<ImageView>(R.id.zaodian_manual) }
    private val rouguang_manual by lazy { findViewById<ImageView>(R.id.rouguang_manual) }
    private val sesan_manual by lazy { findViewById<ImageView>(R.id.sesan_manual) }
    private val anjiao_manual by lazy { findViewById<ImageView>(R.id.anjiao_manual) }
    private val sewen_manual by lazy { findViewById<ImageView>(R.id.sewen_manual) }
    private val rouguang_dot by lazy { findViewById<ImageView>(R.id.rouguang_dot) }
    private val sesan_dot by lazy { findViewById<ImageView>(R.id.sesan_dot) }
    private val anjiao_dot by lazy { findViewById<ImageView>(R.id.anjiao_dot) }
    private val sewen_dot by lazy { findViewById<ImageView>(R.id.sewen_dot) }

    private val toolbox_ll by lazy { findViewById<LinearLayout>(R.id.toolbox_ll) }
    private val selectPhoto by lazy { findViewById<ImageView>(R.id.select_photo) }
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
    private val livePhotoLoading by lazy { findViewById<CircleLoadingView>(R.id.live_photo_loading) }
    private val livePhotoHint by lazy { findViewById<ImageView>(R.id.live_photo_hint) }

    private val chongzhi_ll by lazy { findViewById<LinearLayout>(R.id.chongzhi_ll) }
    private val chongzhi_cancel by lazy { findViewById<CardView>(R.id.chongzhi_cancel) }
    private val chongzhi_confirm by lazy { findViewById<TextView>(R.id.chongzhi_confirm) }

    private val take by lazy { findViewById<ImageView>(R.id.take) }
    private val deng by lazy { findViewById<ImageView>(R.id.deng) }
    private val selectFilter by lazy { findViewById<ImageView>(R.id.select_filter) }
    private val selectFilterImg by lazy { findViewById<ImageView>(R.id.select_filter_img) }
    private val xiangce by lazy { findViewById<ImageView>(R.id.xiangce) }
    private val xiangceImg by lazy { findViewById<ImageView>(R.id.xiangce_img) }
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
    private val cameraRecordTv by lazy { findViewById<TextView>(R.id.camera_record_tv) }
    private val fade_ll by lazy { findViewById<LinearLayout>(R.id.fade_ll) }
    private val fade_text1 by lazy { findViewById<TextView>(R.id.fade_text1) }
    private val fade_text2 by lazy { findViewById<TextView>(R.id.fade_text2) }
    private val fade_text3 by lazy { findViewById<TextView>(R.id.fade_text3) }
    private val fade_icon by lazy { findViewById<ImageView>(R.id.fade_icon) }

    // 各调节参数默认是否为自动
    private var baoguangAuto = true
    private var zaodianAuto = true
    private var rouguangAuto = true
    private var sesanAuto = true
    private var anjiaoAuto = true
    private var sewenAuto = true

    private var livePhotoOpen = true

    // omo
    private var qiehuafuType = SPUtil.lastQiehuafuType
    /**
     * Starts with no child filters.
     */
    private var multiFilter: MultiFilter = MultiFilter()
    /**
     * Throws while the activity is being constructed if the list is empty. The first entry is the
     * starting value.
     */
    var currentFilter: Filter = Constant.filterList[0]
    var currentEffect: Effect = Constant.effectList[0]
    /**
     * -1 lies outside every valid list index.
     */
    var currentSubEffect = -1
    /**
     * A Timer starts its worker thread when it is constructed. Once cancelled, it rejects new
     * tasks, so a new instance is needed after cancel().
     */
    private var timer = Timer()
    private var lastTimerIcon: Int = R.drawable.dingshi_0

    /**
     * Registered in a property initializer because AndroidX requires registration before the
     * activity reaches STARTED, and registering later throws. Only RESULT_OK is forwarded, so a
     * cancelled or failed result never reaches the callback.
     */
    private val requestLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val data = it.data
            val filter = data?.getParcelableExtra<Filter>("filter")
            // A null result intent gives a null index. An intent without the "index" extra gives
            // -1.
            val index = data?.getIntExtra("index", -1)
            // Only the callback assigned at this moment receives the result. When it is null, the
            // result is dropped.
            activityResultCb?.invoke(filter, index)
        }
    }

}
