package com.velnetia.omocam.demo

import android.Manifest
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.filter.MultiFilter
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.Logger
import io.github.tellerel.EasyAlbum
import io.github.tellerel.ui.ClickHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jcodec.movtool.MetadataEditor

class MainActivity : BaseActivity(), View.OnClickListener {

    private lateinit var camera: CameraView

    //摄像头宽高像素
    private var cameraWidth = 0
    private var cameraHeight = 0

    /**
     * Each auto flag is cleared when its seek bar changes without skipProgressCb, and the manual
     * button then shows reset_open.
     */
    private var baoguangAuto = false    //取否自动曝光
    private var zaodianAuto = false
    private var rouguangAuto = false
    private var sesanAuto = false
    private var anjiaoAuto = false
    private var sewenAuto = false

    //是否静默改变进度条，如果为true则不执行滤镜渲染
    private var skipProgressCb = false

    // 小闪光灯动画
    private lateinit var smallDengBlinkAnim: ObjectAnimator
    private lateinit var bigDengBlinkAnim: ObjectAnimator

    //组合滤镜
    private var multiFilter: MultiFilter? = null
    /**
     * This must be set before initView. initView reads its icon, and every seek callback writes to
     * it.
     */
    lateinit var currentFilter: Filter
    /**
     * These are assigned only at the end of initView, so nothing may use them before that.
     */
    private lateinit var fade_in: Animation
    private lateinit var fade_out_500: Animation
    private lateinit var fade_out_1000: Animation

    private fun initView() {
        // Setting a listener makes the preview clickable, so it takes taps, even though the
        // listener does nothing.
        cameraPreview.setOnClickListener {
        }

        // Runs after layout, when the box has layout params and cameraWidth/cameraHeight hold
        // their values at that moment. Values of qiehuafuType other than 1 and 2 leave the margins
        // as they are.
        focusBox.post {
            val lp = focusBox.layoutParams as ViewGroup.MarginLayoutParams
            when (qiehuafuType) {
                1 -> {
                    // Integer math, height*9 before the /16. With width 1440 and height 1920,
                    // 1920*9/16 = 1080, so margin = (1440-1080)/2 = 180 on each side. This goes
                    // negative if the width is narrower than height*9/16.
                    val margin = (cameraWidth - (cameraHeight * 9 / 16)) / 2
                    lp.leftMargin = margin
                    lp.rightMargin = margin
                }

                2 -> {
                    // Trims top and bottom so the box is as tall as it is wide. With height 1920
                    // and width 1080, margin = 840/2 = 420.
                    val margin = (cameraHeight - cameraWidth) / 2
                    lp.topMargin = margin
                    lp.bottomMargin = margin
                }
            }
            // Assigned back so the changed margins take effect in layout.
            focusBox.layoutParams = lp
        }

        //六个滤镜的手动和自动按钮
        baoguang_manual.setOnClickListener(this)
        zaodian_manual.setOnClickListener(this)
        rouguang_manual.setOnClickListener(this)
        sesan_manual.setOnClickListener(this)
        anjiao_manual.setOnClickListener(this)
        sewen_manual.setOnClickListener(this)

        //六个滤镜的滤镜拖动效果
        baoguang_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                val drawable = when {
                    // The thumb is updated before the skipProgressCb check, so silent changes
                    // still switch between the open and close thumbs. The open thumb shows only
                    // when progress is above the bar's min.
                    progress > baoguang_seek.min -> {
                        AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_open)
                    }

                    else -> {
                        AppCompatResources.getDrawable(this@MainActivity, R.drawable.seekbar_button_close)
                    }
                }
                baoguang_seek.thumb = drawable
                // A silent change stops here. It applies no filter, keeps the auto flag, stores
                // nothing and shows no text.
                if (skipProgressCb) return
                // Any change that is not silent, whether from the user or from code, turns auto
                // mode off.
                if (baoguangAuto) {//自动曝光 -》 非自动
                    baoguangAuto = false
                    baoguang_manual.setImageResource(R.drawable.reset_open)
                }
                val value = progress.toFloat()
                // Exposure goes straight to the camera, not through multiFilter. Progress 10 gives
                // 48.6. The text shows progress/10 ("1.0"), and currentFilter keeps the raw
                // progress.
                camera.exposureCorrection = 4.86f * value
                currentFilter.baoguangValue = progress.toFloat()
                showFadeText("", "曝光", (progress.toFloat() / 10).toString(), R.drawable.baoguang)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        zaodian_seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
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
                // The filter gets progress/100 (50 gives 0.5), but the text shows progress/10
                // ("5.0").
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
                    // Unlike baoguang and zaodian, leaving auto here also shows the dot.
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
                val sesanValue = progress.toFloat()
                // Progress 10 gives 0.03 to the filter and to currentFilter, while the text shows
                // "1.0".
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

        // Other values of qiehuafuType keep the current image.
        when (qiehuafuType) {
            1 -> {
                qiehuafu.setImageResource(R.drawable.qiehuafu_169)
            }

            2 -> {
                qiehuafu.setImageResource(R.drawable.qiehuafu_11)
            }
        }


        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        // Each toolbox child gets 1/6.5 of the card's inner width. Missing margin params count as
        // 0. With width 1080, margins 40+40 and padding 20+20, this is 960/6.5 ≈ 147.7, which
        // toInt cuts to 147.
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
            // The cast holds because the children of toolbox_ll are laid out by a LinearLayout.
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

        // Scans on IO inside lifecycleScope, so the work is cancelled with the activity. Only
        // files one level below the app's external files dir are searched. Files directly in that
        // dir are ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            // 1. 获取app存储目录
            val baseDir = getExternalFilesDir(null)
            var latestFile: File? = null
            if (baseDir != null && baseDir.exists()) {
                // 2. 列出所有子目录
                val subDirs =
                    baseDir.listFiles { file -> file.isDirectory }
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
                        // Strict < keeps the first file found when two have the same lastModified.
                        if (latestFile == null || latestFile.lastModified() < file.lastModified()) {
                            latestFile = file
                        }
                    }
                }
            }
            if (latestFile != null && latestFile.exists()) {
                // 5. 显示缩略图
                val isVideo = latestFile.name.endsWith(".mp4")
                if (isVideo) {
                    var bitmap: Bitmap? = null
                    // Only ".mp4" names starting with "live" try the frame stored under
                    // "snapshot-cover". The frame position is 1000 when the key is absent. Any
                    // error is logged and falls through to the standard thumbnail.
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
                    // This can still leave null, and showCoverFrame is then called with null.
                    if (bitmap == null) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(latestFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    }
                    // The var is copied into a val so the main-thread block reads a fixed value.
                    val finalBitmap = bitmap
                    withContext(Dispatchers.Main) {
                        showCoverFrame(finalBitmap)
                    }
                } else {
                    withContext(Dispatchers.Main) { showLatestFile(latestFile) }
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

        ClickHelper.listen(xiangce, object : ClickHelper.ClickListener {
            override fun onClick() {
                // From Android 13 (TIRAMISU), media reads need READ_MEDIA_IMAGES/VIDEO. Older
                // versions need READ_EXTERNAL_STORAGE. When the call returns false, the album is
                // not opened on this tap.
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

                // This must run before EasyAlbum.start.
                prepareEasyAlbum()
                EasyAlbum.from(this@MainActivity).start(true) { }
            }
        })
        vip.setOnClickListener(this)
        setting.setOnClickListener(this)

        // Alpha goes 1→0 in 500 ms and then reverses, forever, so one blink lasts 1000 ms. It is
        // only created here, not started.
        smallDengBlinkAnim = ObjectAnimator.ofFloat(cameraRecordIv, "alpha", 1f, 0f)
        smallDengBlinkAnim.duration = 500

        smallDengBlinkAnim.repeatMode = ObjectAnimator.REVERSE
        smallDengBlinkAnim.repeatCount = ObjectAnimator.INFINITE

        bigDengBlinkAnim = ObjectAnimator.ofFloat(deng, "alpha", 1f, 0f)
        bigDengBlinkAnim.duration = 500

        bigDengBlinkAnim.repeatMode = ObjectAnimator.REVERSE
        bigDengBlinkAnim.repeatCount = ObjectAnimator.INFINITE

        cameraSwitchLeft.setOnClickListener(this)
        cameraSwitchRight.setOnClickListener(this)

        fade_in = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_in)
        fade_out_500 = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_out_500)
        fade_out_1000 = AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_out_1000)
    }

}
