/*
 * On the GL thread, onSurfaceCreated makes an external texture with a SurfaceTexture over it and
 * hands the player a Surface to write frames into. Each onDrawFrame latches the newest frame,
 * passes its transform to the group's first filter and draws the chain with the cube buffer.
 * onSurfaceChanged rescales that buffer from the sizes given by setSourceSize. Both setters only
 * store values, so they must come before the callbacks that read them.
 */
package com.velnetia.omocam.utils.video

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil

/**
 * Draws a MediaPlayer's frames through a GPUImage filter group whose first filter is a
 * GPUImageExtTexFilter (as GPUImageRenderer does for the camera). The video keeps its aspect
 * ratio inside the view.
 */
class GPUImageMpRenderer(private val filter: GPUImageFilter) : GLSurfaceView.Renderer {
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var textureId = 0
    private var sourceWidth = 0
    private var sourceHeight = 0
    private val texMatrix = FloatArray(16)
    /**
     * A full-screen quad until onSurfaceChanged scales it; the buffer is then rewritten in place.
     */
    private val cubeBuffer = floatBuffer(GPUImageRenderer.CUBE)
    private val textureBuffer = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION)

    fun setSourceSize(width: Int, height: Int) {
        sourceWidth = width
        sourceHeight = height
    }

    /** The texture needs the GL thread, so the player gets its surface in onSurfaceCreated. */
    fun setUpSurfaceTexture(mediaPlayer: MediaPlayer) {
        // The player is only stored here. If this comes after onSurfaceCreated, the player gets no
        // surface until the GL surface is created again.
        this.mediaPlayer = mediaPlayer
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        val st = SurfaceTexture(textureId)
        surfaceTexture = st
        surface = Surface(st).also { mediaPlayer?.setSurface(it) }
        // Initialises the filter's programs once, now that a context is current.
        filter.ifNeedInit()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        filter.onOutputSizeChanged(width, height)
        // Without both sizes the quad stays full screen, whatever the video's ratio.
        if (sourceWidth > 0 && sourceHeight > 0 && width > 0 && height > 0) {
            // Shrinks the quad on the axis where the video is relatively smaller than the view.
            val scale = (sourceWidth.toFloat() / sourceHeight) / (width.toFloat() / height)
            val sx = if (scale < 1f) scale else 1f
            val sy = if (scale > 1f) 1f / scale else 1f
            // Copying leaves the shared CUBE constant intact. Its values alternate x and y, hence
            // step 2.
            val cube = GPUImageRenderer.CUBE.copyOf()
            for (i in cube.indices step 2) {
                cube[i] *= sx
                cube[i + 1] *= sy
            }
            cubeBuffer.clear()
            cubeBuffer.put(cube).position(0)
        }
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Before onSurfaceCreated there is no texture, so the frame stays cleared to black.
        val st = surfaceTexture ?: return
        // Latches the newest decoded frame into textureId; this has to run on the GL thread that
        // owns the texture.
        st.updateTexImage()
        st.getTransformMatrix(texMatrix)
        ((filter as? GPUImageFilterGroup)?.filters?.firstOrNull() as? GPUImageExtTexFilter)?.setTexMatrix(texMatrix)
        filter.onDraw(textureId, cubeBuffer, textureBuffer)
    }

    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values).position(0)
        }
}
