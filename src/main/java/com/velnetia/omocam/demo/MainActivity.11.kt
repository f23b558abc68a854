package com.velnetia.omocam.demo

import android.graphics.PointF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.engine.Camera2Engine
import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.overlay.OverlayLayout
import com.velnetia.omocam.R
import com.velnetia.omocam.entity.Filter
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.timestamp.Timestamp
import io.github.tellerel.Utils
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class MainActivity : BaseActivity(), View.OnClickListener {

    private lateinit var camera: CameraView

    private lateinit var fade_out_500: Animation

    private var shanguangdengOpen = false

    private var skipProgressCb = false
    private var skipZoomChangedCb = false

    private lateinit var timestamp: TextView
    private var timestampStyle: Timestamp.TimestampStyle? = null

    //默认关闭
    private var livePhotoOpen = false

    //滤镜
    private var multiFilter: MultiFilter? = null

    companion object {
    }

    //当前滤镜参数
    private var currentFilter = Filter()

    /**
     * Lazy, so the provider is fixed at first access and later changes to currentFilter do not
     * switch it. An out-of-range categoryIdx falls back to FILTERS[6][0]; filterIdx is not
     * range-checked.
     */
    private val currentFilterProvider by lazy {
        if (currentFilter.categoryIdx < Filters.FILTERS.size) {
            Filters.FILTERS[currentFilter.categoryIdx].filterProviders[currentFilter.filterIdx]
        } else {
            Filters.FILTERS[6].filterProviders[0]
        }
    }


    inner class Listener : CameraListener() {

        override fun onCameraOpened(options: CameraOptions) {
            Logger.d("MainActivity", "onCameraOpened!")
            focusBox.setCamera(camera)
            // Torch is lit only with the flash switched on, in video mode, on the back camera.
            if (shanguangdengOpen && camera.mode == Mode.VIDEO) {
                if (camera.facing == Facing.BACK) {
                    if (Camera2Engine.shouldToggleTorch()) {
                        Camera2Engine.toggleTorch(true)
                    } else {
                        camera.flash = Flash.TORCH
                    }
                }
            }
            // When the fade ends the cover is hidden; onCameraClosed makes it visible again.
            fade_out_500.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    cameraPreview.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            // The cover fades out 500 ms after opening; any running animation is cleared first so
            // the fade starts fresh.
            cameraPreview.postDelayed({
                if (cameraPreview.animation != null) {
                    cameraPreview.clearAnimation()
                }
                cameraPreview.startAnimation(fade_out_500)
            }, 500)


            multiFilter = currentFilterProvider.filter
            // The bar and the camera scale exposure differently: a value of 0.5 gives progress 5
            // but a correction of 2.43.
            camera.setExposureCorrection(currentFilter.baoguangValue * 4.86f)
            currentFilterProvider.zaodianChanged(multiFilter, currentFilter.zaodianValue)
            currentFilterProvider.rouguangChanged(multiFilter, currentFilter.rouguangValue)
            currentFilterProvider.sesanChanged(multiFilter, currentFilter.sesanValue)
            currentFilterProvider.anjiaoChanged(multiFilter, currentFilter.anjiaoValue)
            currentFilterProvider.sewenChanged(multiFilter, currentFilter.sewenValue)
// false/true  对应  重置/撤销
            baoguang_manual.setImageResource(if (currentFilter.baoguangValue == currentFilter.baoguang) R.drawable.reset_close else R.drawable.reset_open)
            zaodian_manual.setImageResource(if (currentFilter.zaodianValue == currentFilter.zaodian) R.drawable.reset_close else R.drawable.reset_open)
            rouguang_manual.setImageResource(if (currentFilter.rouguangValue == currentFilter.rouguang) R.drawable.reset_close else R.drawable.reset_open)
            sesan_manual.setImageResource(if (currentFilter.sesanValue == currentFilter.sesan) R.drawable.reset_close else R.drawable.reset_open)
            anjiao_manual.setImageResource(if (currentFilter.anjiaoValue == currentFilter.anjiao) R.drawable.reset_close else R.drawable.reset_open)
            sewen_manual.setImageResource(if (currentFilter.sewenValue == currentFilter.sewen) R.drawable.reset_close else R.drawable.reset_open)

            // The dot marks a value moved off its default.
            rouguang_dot.visibility =
                if (currentFilter.rouguangValue == currentFilter.rouguang) View.INVISIBLE else View.VISIBLE
            sesan_dot.visibility =
                if (currentFilter.sesanValue == currentFilter.sesan) View.INVISIBLE else View.VISIBLE
            anjiao_dot.visibility =
                if (currentFilter.anjiaoValue == currentFilter.anjiao) View.INVISIBLE else View.VISIBLE
            sewen_dot.visibility =
                if (currentFilter.sewenValue == currentFilter.sewen) View.INVISIBLE else View.VISIBLE

            // The flag is true only while the bars are set from currentFilter and is cleared right
            // after the last write.
            skipProgressCb = true
            // toInt truncates toward zero; for example sesanValue 0.3 gives 99, and baoguangValue
            // 0.5 gives 5.
            baoguang_seek.progress = (currentFilter.baoguangValue * 10).toInt()
            zaodian_seek.progress = (currentFilter.zaodianValue * 100).toInt()
            rouguang_seek.progress = (currentFilter.rouguangValue * 10).toInt()
            sesan_seek.progress = (currentFilter.sesanValue * 333.33f).toInt()
            anjiao_seek.progress = (currentFilter.anjiaoValue * 10).toInt()
            sewen_seek.progress = (currentFilter.sewenValue * 10).toInt()
            skipProgressCb = false

            camera.filter = multiFilter

            if (SPUtil.addTimestamp) {
                // The overlay is rebuilt only when the style changed. timestampStyle is non-null
                // exactly while a timestamp view is attached, so the old view is removed first and
                // never doubled.
                if (timestampStyle == null || timestampStyle != Timestamp.currentStyle) {
                    if (timestampStyle != null) {
                        camera.removeView(timestamp)
                    }
                    timestampStyle = Timestamp.currentStyle

                    timestamp = Timestamp.getTimestamp(
                        this@MainActivity, Date()
                    )
                    // Index -1 appends the overlay after the existing children.
                    camera.addView(timestamp, -1, OverlayLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Drawn on the preview and video snapshots but not on picture snapshots.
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
         * Restores the cover, turns the torch or flash off and releases the current filter before
         * the base handler runs.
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
            camera.filter.onDestroy()
            super.onCameraClosed()
        }

        override fun onCameraError(exception: CameraException) {
            Logger.e("MainActivity", "Got CameraException #" + exception.reason, exception)
        }

        override fun onPictureTaken(result: PictureResult) {
            Logger.d("MainActivity", "onPictureTaken!")
            // Torch or flash stays on for 300 ms after the picture before being turned off.
            camera.postDelayed({
                if (Camera2Engine.shouldToggleTorch()) {
                    Camera2Engine.toggleTorch(false)
                } else {
                    camera.flash = Flash.OFF
                }
            }, 300)
            // Saving runs off the main thread and is cancelled with the activity's lifecycle.
            lifecycleScope.launch(Dispatchers.IO) {
                savePicture(result, this@MainActivity)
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
            // In picture mode with live photo on, the clip is a live photo; any other clip is
            // treated as a plain video.
            if (camera.mode == Mode.PICTURE && livePhotoOpen) {
                // A 1000 ms offset applies only when the flash was on.
                val flashOffTime = if (shanguangdengOpen) 1000 else 0
                if (Camera2Engine.shouldToggleTorch()) {
                    Camera2Engine.toggleTorch(false)
                } else {
                    camera.flash = Flash.OFF
                }
                livePhotoHint.visibility = View.GONE
                livePhotoLoading.visibility = View.GONE
                val lp = livePhoto.layoutParams
                // Each live photo widens and heightens the button by 6 dp.
                lp.width += Utils.dp2px(6f)
                lp.height += Utils.dp2px(6f)
                livePhoto.layoutParams = lp
                lifecycleScope.launch(Dispatchers.IO) {
                    processLivePhoto(result, flashOffTime, this@MainActivity)
                }

            } else {
                lifecycleScope.launch(Dispatchers.IO) {
                    processVideo(result, this@MainActivity)
                }
            }

        }

        override fun onAutoFocusStart(point: PointF) {
            Logger.d("MainActivity", "onAutoFocusStart: at $point")
            // A focus start selects the exposure control.
            baoguang_manual.performClick()
        }

        override fun onExposureCorrectionChanged(
            newValue: Float,
            bounds: FloatArray,
            fingers: Array<PointF>?
        ) {
            Logger.d("MainActivity", "onExposureCorrectionChanged: $newValue")
            when {
                // Maps exposure correction back to the bar in steps of 0.36, clamped to ±20 beyond
                // ±7.2; for example 1.08 gives progress 3 and 9.0 gives 20.
                newValue < -0.36f * 20 -> baoguang_seek.progress = -20
                newValue > 0.36f * 20 -> baoguang_seek.progress = 20
                else -> baoguang_seek.progress = (newValue / 0.36f).roundToInt()
            }

        }

        override fun onZoomChanged(
            newValue: Float,
            bounds: FloatArray,
            fingers: Array<PointF>?
        ) {
            Logger.d("MainActivity", "onZoomChanged: $newValue")
            // The front camera has no zoom label, so the label is left as is.
            if (camera.facing == Facing.FRONT) {
                return
            }
            // The flag swallows exactly one zoom callback and then clears itself.
            if (skipZoomChangedCb) {
                skipZoomChangedCb = false
                return
            }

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
            // Zoom 0..1 becomes a displayed factor per back camera: index 0 spans 1.0 to 10.0,
            // index 1 spans 2.0 to 10.0, others 0.5 to 0.9. For example index 0 at 0.5 gives 5.5.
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
