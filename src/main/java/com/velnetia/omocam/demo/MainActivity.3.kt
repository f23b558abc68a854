package com.velnetia.omocam.demo

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.otaliastudios.cameraview.filters.GaussBlur2Filter
import com.otaliastudios.cameraview.filters.GaussBlurFilter
import com.velnetia.omocam.Constant
import com.velnetia.omocam.entity.Effect
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.entity.FilterProvider
import com.velnetia.omocam.entity.filterProviderMap
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.CircleLoadingView
import com.velnetia.omocam.view.FocusBoxView

class MainActivity : BaseActivity(), View.OnClickListener {
    internal val cameraPreview by lazyFind<ImageView>(R.id.camera)
    private val flashView by lazyFind<View>(R.id.flash)
    private val cameraCard by lazyFind<ConstraintLayout>(R.id.camera_card)
    internal val focusBox by lazyFind<FocusBoxView>(R.id.focus_box)
    private val baoguang_ll by lazyFind<LinearLayout>(R.id.baoguang_ll)
    private val zaodian_ll by lazyFind<LinearLayout>(R.id.zaodian_ll)
    private val rouguang_ll by lazyFind<LinearLayout>(R.id.rouguang_ll)
    private val sesan_ll by lazyFind<LinearLayout>(R.id.sesan_ll)
    private val anjiao_ll by lazyFind<LinearLayout>(R.id.anjiao_ll)
    private val sewen_ll by lazyFind<LinearLayout>(R.id.sewen_ll)
    private val baoguang_seek by lazyFind<SeekBar>(R.id.baoguang_seek)
    private val zaodian_seek by lazyFind<SeekBar>(R.id.zaodian_seek)
    private val rouguang_seek by lazyFind<SeekBar>(R.id.rouguang_seek)
    private val sesan_seek by lazyFind<SeekBar>(R.id.sesan_seek)
    private val anjiao_seek by lazyFind<SeekBar>(R.id.anjiao_seek)
    private val sewen_seek by lazyFind<SeekBar>(R.id.sewen_seek)
    private val baoguang_manual by lazyFind<ImageView>(R.id.baoguang_manual)
    private val zaodian_manual by lazyFind<ImageView>(R.id.zaodian_manual)
    private val rouguang_manual by lazyFind<ImageView>(R.id.rouguang_manual)
    private val sesan_manual by lazyFind<ImageView>(R.id.sesan_manual)
    private val anjiao_manual by lazyFind<ImageView>(R.id.anjiao_manual)
    private val sewen_manual by lazyFind<ImageView>(R.id.sewen_manual)
    private val rouguang_dot by lazyFind<ImageView>(R.id.rouguang_dot)
    private val sesan_dot by lazyFind<ImageView>(R.id.sesan_dot)
    private val anjiao_dot by lazyFind<ImageView>(R.id.anjiao_dot)
    private val sewen_dot by lazyFind<ImageView>(R.id.sewen_dot)
    private val toolbox_ll by lazyFind<LinearLayout>(R.id.toolbox_ll)

    private val selectPhoto by lazyFind<ImageView>(R.id.toolbox_select_photo)
    internal val livePhoto by lazyFind<ImageView>(R.id.toolbox_live_photo)

    private val shanguangdeng by lazyFind<ImageView>(R.id.toolbox_shanguangdeng)
    private val rouguang by lazyFind<ImageView>(R.id.toolbox_rouguang)
    private val sesan by lazyFind<ImageView>(R.id.toolbox_sesan)
    private val qianhouzhi by lazyFind<ImageView>(R.id.toolbox_qianhouzhi)
    private val xiaokuangtu by lazyFind<ImageView>(R.id.toolbox_xiaokuangtu)
    private val anjiao by lazyFind<ImageView>(R.id.toolbox_anjiao)
    private val sewen by lazyFind<ImageView>(R.id.toolbox_sewen)
    private val dingshiqi by lazyFind<ImageView>(R.id.toolbox_dingshiqi)
    private val qiehuafu by lazyFind<ImageView>(R.id.toolbox_qiehuafu)
    private val wanggexian by lazyFind<ImageView>(R.id.toolbox_wanggexian)
    private val chongzhi by lazyFind<ImageView>(R.id.toolbox_chongzhi)

    internal val livePhotoLoading by lazyFind<CircleLoadingView>(R.id.camera_live_photo_loading)
    internal val livePhotoHint by lazyFind<ImageView>(R.id.camera_live_photo_hint)

    private val chongzhi_ll by lazyFind<LinearLayout>(R.id.chongzhi_ll)
    private val chongzhi_cancel by lazyFind<CardView>(R.id.chongzhi_cancel)
    private val chongzhi_confirm by lazyFind<TextView>(R.id.chongzhi_confirm)

    private val take by lazyFind<ImageView>(R.id.camera_take)
    private val deng by lazyFind<ImageView>(R.id.camera_deng)
    private val selectFilter by lazyFind<ImageView>(R.id.camera_select_filter)
    private val selectFilterImg by lazyFind<ImageView>(R.id.camera_select_filter_img)
    private val xiangce by lazyFind<ImageView>(R.id.camera_xiangce)
    internal val xiangceImg by lazyFind<ImageView>(R.id.camera_xiangce_img)

    private val baoguangBtn by lazyFind<ImageView>(R.id.camera_btn_baoguang)
    private val cameraIdTv by lazyFind<TextView>(R.id.camera_btn_camera_id)
    private val zaodianBtn by lazyFind<ImageView>(R.id.camera_btn_zaodian)
    private val vip by lazyFind<FrameLayout>(R.id.camera_btn_vip)
    private val vipIcon by lazyFind<ImageView>(R.id.camera_btn_vip_icon)
    private val setting by lazyFind<FrameLayout>(R.id.camera_btn_setting)
    private val cameraSwitchIv by lazyFind<ImageView>(R.id.camera_licheng)
    private val cameraSwitchLeft by lazyFind<View>(R.id.camera_licheng_joinleft)
    private val cameraSwitchRight by lazyFind<View>(R.id.camera_licheng_joinright)
    private val cameraRecord by lazyFind<LinearLayout>(R.id.camera_record)
    private val cameraRecordIv by lazyFind<ImageView>(R.id.camera_btn_chonglu)
    internal val cameraRecordTv by lazyFind<TextView>(R.id.camera_chonglu_tv)

    private val fade_ll by lazyFind<LinearLayout>(R.id.fade_ll)
    private val fade_text1 by lazyFind<TextView>(R.id.fade_text1)
    private val fade_text2 by lazyFind<TextView>(R.id.fade_text2)
    private val fade_text3 by lazyFind<TextView>(R.id.fade_text3)
    private val fade_icon by lazyFind<ImageView>(R.id.fade_icon)

    internal var livePhotoOpen = false
        /**
         * This setter reads currentFilter, so a filter must be assigned before live photo is
         * toggled, or the lateinit read throws.
         */
        private set(value) {
            field = value
            // The Dream and ditto filters keep the blur passes on regardless of live photo
            if (arrayOf("Dream-00s", "Dream-90s", "Dream-98s", "ditto").contains(currentFilter.name)) {
                // Turning live photo off here leaves both flags on, so these filters keep their
                // blur.
                if (value) {
                    GaussBlurFilter.enable = true
                    GaussBlur2Filter.enable = true
                }
            } else {
                // For every other filter, the two blur flags follow the live photo state.
                GaussBlurFilter.enable = value
                GaussBlur2Filter.enable = value
            }

        }

    /**
     * The getter always reads SPUtil, so the backing field is never returned.
     */
    internal var qiehuafuType = 0
        get() = SPUtil.lastQiehuafuType
        private set(value) {
            field = value
            // This is saved before the sub-effect is reapplied, so any read of qiehuafuType during
            // that call, which goes through SPUtil, already returns the new value.
            SPUtil.lastQiehuafuType = value
            // A value of -1 means no sub-effect is selected, and it short-circuits before
            // subAspects is indexed. If the current sub-effect doesn't list the new type, the code
            // falls back to the first effect with no sub-effect.
            if (currentSubEffect == -1 || currentEffect.subAspects[currentSubEffect].contains(value)) {
                setCurrentSubEffect(currentSubEffect)
            } else {
                currentEffect = Constant.effectList[0]
                setCurrentSubEffect(-1)
            }
        }

    /**
     * This must be assigned before qiehuafuType is set, since that setter indexes its subAspects.
     */
    internal lateinit var currentEffect: Effect

    private var currentSubEffect = 0

    /**
     * Reading currentFilter before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentFilterValue: Filter

    internal var currentFilter: Filter
        get() = currentFilterValue
        private set(value) {
            currentFilterValue = value
            SPUtil.lastFilter = value.name
            if (arrayOf("Dream-00s", "Dream-90s", "Dream-98s", "ditto").contains(value.name)) {
                // Only the first flag is checked because this class always switches both flags
                // together.
                if (GaussBlurFilter.enable.not()) {
                    GaussBlurFilter.enable = true
                    GaussBlur2Filter.enable = true
                }
            } else {
                // While live photo is open the blurs stay on, because turning live photo on
                // enabled them and it still relies on them.
                if (!livePhotoOpen && GaussBlurFilter.enable) {
                    GaussBlurFilter.enable = false
                    GaussBlur2Filter.enable = false
                }
            }
        }

    /**
     * Every filter name must have an entry in filterProviderMap, or this throws
     * NullPointerException.
     */
    private val currentFilterProvider: FilterProvider
        get() = filterProviderMap[currentFilter.name]!!
}
