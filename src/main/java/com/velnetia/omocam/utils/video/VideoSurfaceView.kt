/*
 * Shows a MediaPlayer's video through GPUImage on a GLES 2.0 surface, passing frames through a
 * filter group before the caller's filter. The renderer is set up entirely in the constructor.
 */
package com.velnetia.omocam.utils.video

import android.content.Context
import android.media.MediaPlayer
import android.opengl.GLSurfaceView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class VideoSurfaceView(context: Context,
                       private val mediaPlayer: MediaPlayer,
                       private val filter:GPUImageFilter) : GLSurfaceView(context) {
    private val renderer: GPUImageMpRenderer

    init {
        // Must come before setRenderer, which fixes the EGL context version from then on.
        setEGLContextClientVersion(2)

        // A filter group runs its filters in the order added, so the ext-texture filter handles
        // each frame before the caller's filter.
        val filterGroup = GPUImageFilterGroup().apply {
            addFilter(GPUImageExtTexFilter())
            addFilter(filter)
        }

        // 创建你的Renderer
         renderer = GPUImageMpRenderer(filterGroup)
        // The size is read once, here, so the player must already know its video size; MediaPlayer
        // reports 0 until then.
        renderer.setSourceSize(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
        renderer.setUpSurfaceTexture(mediaPlayer)

        setRenderer(renderer)

    }


}
