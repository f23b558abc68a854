package com.otaliastudios.cameraview.filters

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * Colour grades every pixel through a 512x512 lookup image (8x8 tiles of 64x64: red across a
 * tile, green down it, blue picks the tile), read as the 2D texture sTexture2 on texture unit 1.
 */
class LutFilter : BaseFilter() {

    companion object {
        /**
         * The lookup decoded by LutEncryptUtil. It is static because snapshots copy() filters into
         * new instances; each onCreate uploads it again, so it must never be recycled.
         */
        @JvmField
        var bitmap: Bitmap? = null

        @JvmStatic
        fun setBitmap(bitmap: Bitmap) {
            this.bitmap = bitmap
        }

        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform sampler2D sTexture2;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    float blue = color.b * 63.0;
    vec2 tile1;
    tile1.y = floor(floor(blue) / 8.0);
    tile1.x = floor(blue) - tile1.y * 8.0;
    vec2 tile2;
    tile2.y = floor(ceil(blue) / 8.0);
    tile2.x = ceil(blue) - tile2.y * 8.0;
    vec2 inTile = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;
    vec4 graded1 = texture2D(sTexture2, tile1 * 0.125 + inTile);
    vec4 graded2 = texture2D(sTexture2, tile2 * 0.125 + inTile);
    gl_FragColor = vec4(mix(graded1, graded2, fract(blue)).rgb, color.a);
}
"""
    }

    private var lutTextureLocation = -1
    private val lutTexture = IntArray(1)

    override fun getFragmentShader(): String = FRAGMENT_SHADER

    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        lutTextureLocation = GLES20.glGetUniformLocation(programHandle, "sTexture2")
        GLES20.glGenTextures(1, lutTexture, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        bitmap?.let { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, it, 0) }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        Egloo.checkGlError("LutFilter.onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        GLES20.glDeleteTextures(1, lutTexture, 0)
        lutTextureLocation = -1
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        // Bound again each frame: other stages may have used unit 1 since onCreate.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture[0])
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(lutTextureLocation, 1)
        Egloo.checkGlError("LutFilter.onPreDraw")
    }
}
