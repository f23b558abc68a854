/*
 * setTexMatrix copies in the SurfaceTexture transform before each draw, and the vertex shader
 * applies it to the texture coordinates. At draw time the incoming id is bound as an external
 * texture on unit 0, not as a 2D texture.
 */
package com.velnetia.omocam.utils.video

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.FloatBuffer
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * First filter of a video chain: samples the decoder's external (OES) texture, with the
 * SurfaceTexture's transform, into the ordinary 2D textures the following filters read.
 */
class GPUImageExtTexFilter : GPUImageFilter(VERTEX_SHADER, FRAGMENT_SHADER) {
    /**
     * Identity until setTexMatrix is called, so coordinates pass through unchanged before then.
     */
    private val texMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private var texMatrixLocation = 0
    private var oesTextureId = 0

    override fun onInit() {
        super.onInit()
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")
    }

    fun setTexMatrix(matrix: FloatArray) {
        // Copies the first 16 values; an array shorter than 16 makes arraycopy throw.
        System.arraycopy(matrix, 0, texMatrix, 0, 16)
    }

    override fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        // The id is kept because onDrawArraysPre, which super.onDraw calls just before drawing,
        // receives no texture id.
        oesTextureId = textureId
        super.onDraw(textureId, cubeBuffer, textureBuffer)
    }

    override fun onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // Bound to the external target that samplerExternalOES reads; the uniform points that
        // sampler at unit 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        GLES20.glUniform1i(uniformTexture, 0)
        // The matrix is uploaded on every draw, so a transform set between frames takes effect on
        // the next one.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0)
    }

    companion object {
        const val VERTEX_SHADER = """
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
uniform mat4 uTexMatrix;
varying vec2 textureCoordinate;
void main() {
    gl_Position = position;
    textureCoordinate = (uTexMatrix * inputTextureCoordinate).xy;
}"""
        const val FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 textureCoordinate;
uniform samplerExternalOES inputImageTexture;
void main() {
    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
}"""
    }
}
