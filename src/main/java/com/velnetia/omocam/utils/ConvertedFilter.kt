/*
 * Wraps a CameraView BaseFilter so it can run as a GPUImage filter. The constructor pairs a
 * GPUImage-style vertex shader with the wrapped filter's fragment shader, renaming its varying,
 * its sampler type and its texture uniform to the names GPUImage provides. The final replace is
 * needed because the sTexture rename also turns sTexture2 into inputImageTexture2, so it turns
 * that back into sTexture2. GPUImage's lifecycle callbacks then drive the wrapped filter: it gets
 * the program on init, its per-draw setup is queued after initialization, and destroy and size
 * changes are passed on.
 */
package com.velnetia.omocam.utils

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.onPreDraw
import com.otaliastudios.cameraview.filter.shouldSkipSuper
import com.otaliastudios.cameraview.filters.LutFilter
import com.otaliastudios.cameraview.filters.SharpnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * From a CameraView BaseFilter to a GPUImage GPUImageFilter.
 */
internal class ConvertedFilter(private val filter: BaseFilter) : GPUImageFilter(
    "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = uMVPMatrix * position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}",
    filter.fragmentShader
        .replace("vTextureCoord", "textureCoordinate")
        .replace("samplerExternalOES", "sampler2D")
        .replace("sTexture", "inputImageTexture")
        .replace("inputImageTexture2", "sTexture2")
) {

    init {
        // BaseFilter's own program then uses this vertex shader's position and uMVPMatrix
        // (it uploads the identity model matrix) and leaves the texture coordinates to GPUImage.
        filter.shouldSkipSuper = true
    }

    override fun onInit() {
        super.onInit()
        // Lets the wrapped filter set itself up against the program GPUImage has just compiled and
        // linked, so both share one program.
        filter.onCreate(program)
        if (filter is LutFilter) {
            // Ensure that the texture unit is 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        }
    }

    override fun onInitialized() {
        super.onInitialized()
        // runOnDraw runs the queued task once on the GL thread at the next draw; onPreDraw gets
        // timestamp 0 and a fresh 16-float (4x4) matrix array.
        runOnDraw {
            filter.onPreDraw(0, FloatArray(16))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        filter.onDestroy()
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        // Only a SharpnessFilter is given the new output size here; other filters ignore size
        // changes.
        if (filter is SharpnessFilter) {
            filter.setSize(width, height)
        }
    }
}
