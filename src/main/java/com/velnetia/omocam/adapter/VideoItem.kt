/*
 * Shows one video on an album page. It inflates the item layout, creates a VideoPlayer only when
 * show() is called, and after the player reports it is prepared, adds a filtered VideoSurfaceView
 * sized to the video's aspect ratio. The item moves from INIT to READY in onPrepared and to
 * RELEASE when its view is detached, and taps, seeks and toggles do nothing until it is READY. The
 * play button and the bottom bar fade in and out together through alphaAnim, and their alpha also
 * decides whether a tap on them counts. Player callbacks update the icons, the progress bar and
 * the time labels.
 */
package com.velnetia.omocam.adapter

import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import com.velnetia.omocam.R
import com.velnetia.omocam.utils.video.VideoSurfaceView

import io.github.tellerel.PreviewItem.VideoState.INIT
import io.github.tellerel.PreviewItem.VideoState.READY
import io.github.tellerel.PreviewItem.VideoState.RELEASE
import io.github.tellerel.Utils
import io.github.tellerel.VideoPlayer
import io.github.tellerel.ui.GradientTextView
import io.github.tellerel.ui.ProgressBar

import java.util.Locale

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class VideoItem(
    private val videoPath: String,
    container: ViewGroup,
    private val filter: GPUImageFilter
) {
    val root: View
    private var playAnim: ObjectAnimator? = null
    private var bottomAnim: ObjectAnimator? = null
    /**
     * Goes from INIT to READY in onPrepared and to RELEASE in release(). Nothing sets it back to
     * INIT, so a released item never builds a new player.
     */
    private var state = INIT
    private var player: VideoPlayer? = null
    private var surfaceContainer: RelativeLayout
    private lateinit var surfaceView: VideoSurfaceView
    private var playView: AppCompatImageView
    private var bottomView: LinearLayout
    private var barFl: FrameLayout
    private var barIv: ImageView
    private var barDurationTv: GradientTextView
    private var bar: ProgressBar
    private var barTotalTv: GradientTextView
    /**
     * Runs delayed fades on the main thread. Every alphaAnim call first clears what is queued
     * here, so only the newest delayed fade stays pending.
     */
    private val fadeHandler: Handler

    init {
        root =
            LayoutInflater.from(container.context).inflate(R.layout.album_video_item, container, false)

        surfaceContainer = root.findViewById(R.id.surface_view_rl)
        surfaceContainer.visibility = View.VISIBLE
        // Sets a 45dp bottom margin on the surface container. The play button gets the same margin
        // below, so both keep the same bottom inset.
        val surfaceRlLp = surfaceContainer.layoutParams as ViewGroup.MarginLayoutParams
        surfaceRlLp.setMargins(
            0,
            0,
            0,
            Utils.dp2px(45.0f)
        )
        surfaceContainer.layoutParams = surfaceRlLp

        playView = root.findViewById(R.id.play_view)
        val playViewLp = playView.layoutParams as ViewGroup.MarginLayoutParams
        playViewLp.setMargins(
            0,
            0,
            0,
            Utils.dp2px(45.0f)
        )
        playView.layoutParams = playViewLp

        bottomView = root.findViewById(R.id.album_video_bottom_ll)
        barFl = root.findViewById(R.id.album_video_play_fl)
        barIv = root.findViewById(R.id.album_video_play_iv)
        barDurationTv = root.findViewById(R.id.album_video_duration_tv)
        bar = root.findViewById(R.id.album_video_progress)
        barTotalTv = root.findViewById(R.id.album_video_total_tv)

        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            // Frees the player as soon as the item leaves the window, for example when a pager
            // recycles or drops the page.
            override fun onViewDetachedFromWindow(v: View) {
                release()
            }
        })

        // A tap on the background passes false, so it always shows the controls and hides them
        // again after 2 seconds. A tap on the video passes true, which hides the controls at once
        // if the play button is fully visible.
        root.setOnClickListener { showPlayView(false) }
        surfaceContainer.setOnClickListener { showPlayView(true) }

        // Alpha 0 means the control is hidden, so a tap on an invisible play button or bottom bar
        // does nothing.
        playView.setOnClickListener { if (playView.alpha == 0f) return@setOnClickListener;togglePlay() }

        barFl.setOnClickListener { if (bottomView.alpha == 0f) return@setOnClickListener;togglePlay() }

        // The listener gets a fraction of the length. For a 120000 ms video at 0.25 it seeks to
        // 30000 and shows "00:30", then hides the controls after 2 seconds.
        bar.setOnProgressListener {
            val vp = player
            if (vp != null && state == READY) {
                val duration = vp.mediaPlayer.duration
                val position = (duration * it).toInt()
                vp.seekTo(position)
                barDurationTv.text = formatTime(position)
                alphaAnim(0f, 2000)
            }
        }

        fadeHandler = Handler(Looper.getMainLooper())
    }

    /**
     * A positive delay only queues a later call with delay 0. For example, showPlayView calls
     * alphaAnim(1f, 0) and then alphaAnim(0f, 2000): the fade-in starts at once and the fade-out
     * follows 2 seconds later.
     */
    private fun alphaAnim(targetAlpha: Float, delay: Long) {
        fadeHandler.removeCallbacksAndMessages(null)
        if (delay > 0L) {
            fadeHandler.postDelayed({
                alphaAnim(targetAlpha, 0L)
            }, delay)
        } else {
            // Pauses the running animator so two animators do not drive the same alpha. The new
            // one starts from the current alpha, so a half-finished fade turns around smoothly.
            playAnim?.pause()
            val animator = ObjectAnimator.ofFloat(playView, "alpha", playView.alpha, targetAlpha)
            animator.duration = 350L
            animator.start()
            playAnim = animator

            bottomAnim?.pause()
            val animator2 = ObjectAnimator.ofFloat(bottomView, "alpha", bottomView.alpha, targetAlpha)
            animator2.duration = 350L
            animator2.start()
            bottomAnim = animator2
        }
    }

    private fun showPlayView(isClickPlayBg: Boolean) {
        // Before the video is prepared, taps leave the controls hidden.
        if (state == INIT) return
        if (playView.alpha == 1f && isClickPlayBg) {
            // 需要隐藏
            alphaAnim(0f, 0)
        } else {
            alphaAnim(1f, 0)
            alphaAnim(0f, 2000)
        }
    }

    /**
     * Starts or pauses playback only after onPrepared. The onStart and onStop callbacks then swap
     * the icons.
     */
    private fun togglePlay() {
        if (state != READY) return
        val player = player ?: return
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
        // If only the play button is showing and the bottom bar is hidden, the button disappears
        // at once instead of fading.
        if (playView.alpha == 1f && bottomView.alpha == 0f) {
            playView.alpha = 0f
        }
    }

    /**
     * Lets outside code pause playback. It does nothing before onPrepared or after release.
     */
    fun pause() {
        if (state == READY) {
            val vp = player ?: return
            if (vp.isPlaying) {
                vp.pause()
            }
        }
    }

    private fun release() {
        // Returns early on a repeat call, so a second detach does not release the player twice.
        if (state == RELEASE) return
        state = RELEASE
        player?.release()
        player = null
    }

    fun show() {
        // Creates the player only while the item is INIT. With an empty path no player is made,
        // and the item stays INIT with its controls inert.
        if (state == INIT) {
            if (videoPath == "") return
            val vp = VideoPlayer(videoPath, getListener())
            player = vp
            vp.prepare()
        }
    }

    private fun getListener(): VideoPlayer.VideoPlayerListener {
        return object : VideoPlayer.VideoPlayerListener {
            override fun onStart() {
                playView.setImageResource(R.drawable.pause_btn)
                barIv.setImageResource(R.drawable.pause)
            }

            override fun onStop() {
                playView.setImageResource(R.drawable.play_btn)
                barIv.setImageResource(R.drawable.play)
            }

            override fun onPlaying(current: Int, total: Int) {
                // Progress is current divided by total as a float. For example, 15000 of 60000
                // gives 0.25.
                bar.setProgress(current * 1f / total)
                barTotalTv.text = formatTime(total)
                barDurationTv.text = formatTime(current)
            }

            override fun onPrepared(width: Int, height: Int) {
                // The surface uses the player's own MediaPlayer and the item's filter. It is added
                // on a later layout pass, not right away.
                surfaceView = VideoSurfaceView(root.context, player!!.mediaPlayer, filter)
                surfaceContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The child count check means the surface view is added only while the
                        // container is still empty; the listener then removes itself.
                        if (surfaceContainer.childCount > 0) return
                        surfaceContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val lp1 = RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        surfaceView.layoutParams = lp1
                        surfaceContainer.addView(surfaceView)
                    }
                })
                root.tag = this
                // Needs root to be measured already. If root still has zero size, setSurfaceSize
                // leaves the container as it is.
                setSurfaceSize(root, surfaceContainer, width, height)
                // Makes the play button visible and sets READY, which turns on taps, seeking and
                // toggling.
                playView.alpha = 1f
                state = READY
            }

            override fun onVideoSizeChanged(width: Int, height: Int) {
                setSurfaceSize(root, surfaceContainer, width, height)
            }

            override fun onCompletion() {
                // At the end it rewinds to 0 and pauses, then shows the controls and hides them
                // again after 2 seconds.
                val vp = player!!
                vp.seekTo(0)
                vp.pause()
                showPlayView(false)
            }

            override fun onError() {
                // Only hides the play button. The state stays INIT, so the other controls keep
                // ignoring taps.
                playView.visibility = View.GONE
            }
        }
    }

    /**
     * Uses whole seconds and drops the rest. For example, 125000 gives "02:05". Minutes are not
     * wrapped into hours, so 3725000 gives "62:05".
     */
    private fun formatTime(milliseconds: Int): String {
        val seconds = milliseconds / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, remainingSeconds)
    }

    /**
     * 根据父容器和媒体宽高比设置节点宽高，以确保按比例缩放
     * @param rootView 父容器
     * @param targetView 操作节点
     * @param mediaWidth 媒体资源宽度
     * @param mediaHeight 媒体资源高度
     */
    private fun setSurfaceSize(
        rootView: View,
        targetView: View,
        mediaWidth: Int,
        mediaHeight: Int
    ) {
        val rootWidth = rootView.width
        val rootHeight = rootView.height
        if (mediaWidth <= 0 || mediaHeight <= 0 || rootWidth <= 0 || rootHeight <= 0) {
            return
        }

        // 媒体资源的宽高比
        val mediaAspectRatio = mediaWidth.toFloat() / mediaHeight.toFloat()

        // 最终节点的宽高
        var finalWidth: Int
        var finalHeight: Int
        // This is the height the video would have at the full root width. Take a root of 1080x1920
        // and a video of 1920x1080 (ratio 1.778). That gives 607, which fits, so the result is
        // 1079x607.
        val maxHeight = (rootWidth / mediaAspectRatio).toInt()
        if (maxHeight <= rootHeight) {
            // 如果父容器的高度大于计算得到的最大高度
            // 说明媒体资源将达到父容器的宽度，留出了上下空余
            finalHeight = maxHeight
            finalWidth = (maxHeight * mediaAspectRatio).toInt()
        } else {
            // 说明媒体资源把父容器的高度占满，两边可能会有空余
            finalHeight = rootHeight
            finalWidth = (rootHeight * mediaAspectRatio).toInt()
        }

        // 要修改的是外层的父容器
        val lp = targetView.layoutParams as ViewGroup.MarginLayoutParams
        // Assigning layoutParams asks for a new layout, so it only happens when the size really
        // changes.
        if (lp.width != finalWidth || lp.height != finalHeight) {
            lp.width = finalWidth
            lp.height = finalHeight
            targetView.layoutParams = lp
        }
    }
}
