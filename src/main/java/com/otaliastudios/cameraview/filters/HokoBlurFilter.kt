/*
 * Blurs each camera frame on the GPU with a Gaussian-weighted kernel sized by blurRadius, which is
 * the filter's single parameter. onCreate looks up uniform locations for many names, and onPreDraw
 * uploads the matching fields before each draw. The fragment shader declares only the blurRadius
 * uniform, so that is the only value that changes the output.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20

import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class HokoBlurFilter : BaseFilter(), OneParameterFilter {
    private var highlightsLocation: Int = -1
    private var shadowsLocation: Int = -1
    private var exposureLocation: Int = -1
    private var opacityLocation: Int = -1
    private var intensityLocation: Int = -1
    private var resolutionLocation: Int = -1
    private var blurRadiusLocation: Int = -1
    private var u_RangeLocation: Int = -1
    private var blendModeLocation:Int = -1
    private var orderLocation:Int = -1


    var highlights = 0.0f
    var blendMode = 0
    var intensity = 2.0f
    /**
     * A radius of 0 samples only the center pixel, so the frame passes through unchanged.
     */
    var blurRadius = 0 //0-10
    var x = 1296.0f                //显示区域尺寸
    var y = 1716.0f
    var u_x = 0.0f
    var u_y = 0.3f                    //显示区域
    var opacity = 1.0f
    var shadows = -0.0f
    var exposure = -0.0f
    var order = 0

    fun setintensity(intensity: Int) {
        this.blurRadius = intensity
    }

    fun getintensity(): Int {
        return blurRadius
    }


    /**
     * toInt truncates toward zero, so 7.9 becomes radius 7; no clamping happens here.
     */
    override fun setParameter1(value: Float) {
        this.setintensity(value.toInt())
    }

    override fun getParameter1(): Float {
        return getintensity().toFloat()
    }


    /**
     * For any name the shader does not declare, glGetUniformLocation returns -1, and the matching
     * glUniform calls in onPreDraw are then ignored by GL.
     */
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        highlightsLocation = GLES20.glGetUniformLocation(programHandle, "highlights")
        exposureLocation = GLES20.glGetUniformLocation(programHandle, "exposure")
        shadowsLocation = GLES20.glGetUniformLocation(programHandle, "shadows")
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        blurRadiusLocation = GLES20.glGetUniformLocation(programHandle, "blurRadius")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "iResolution")
        u_RangeLocation = GLES20.glGetUniformLocation(programHandle, "u_Range")
        opacityLocation = GLES20.glGetUniformLocation(programHandle, "opacity")
        blendModeLocation = GLES20.glGetUniformLocation(programHandle, "blendMode")
        orderLocation = GLES20.glGetUniformLocation(programHandle, "order")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(highlightsLocation, highlights)
        GLES20.glUniform1f(shadowsLocation, shadows)
        GLES20.glUniform1f(exposureLocation, exposure)
        GLES20.glUniform1f(intensityLocation, intensity)
        // blurRadius is an int uniform in the shader, so it has to be set through glUniform1i.
        GLES20.glUniform1i(blurRadiusLocation, blurRadius)
        GLES20.glUniform1i(orderLocation, order)
        GLES20.glUniform1i(blendModeLocation, blendMode)
        GLES20.glUniform2f(resolutionLocation, x, y)
        GLES20.glUniform2f(u_RangeLocation, u_x, u_y)
        GLES20.glUniform1f(opacityLocation, opacity)

        Egloo.checkGlError("glUniform1f")
    }

    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }
    companion object {

        /**
         * For radius r the loop takes 2r + 1 taps at offsets (i − r) × (1/720, 1/1080), so the
         * samples lie on a diagonal line with fixed steps regardless of x and y. Each tap gets a
         * Gaussian weight with sigma (r + 1) / 2, and the 1/sigma factor cancels when col is
         * divided by weightSum. For r = 2, sigma is 1.5 and the relative weights are about 0.41,
         * 0.80, 1, 0.80 and 0.41, so the center contributes 1 / 3.42, about 29%. Alpha comes from
         * the last tap, at offset +r.
         */
        private const val FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external: require
precision highp float;
uniform samplerExternalOES sTexture;
varying vec2 vTextureCoord;

//模糊半径，越大模糊颗粒度越精细，0-10，推荐8
uniform int blurRadius;
const float uWidthOffset = 1.0 / 720.0;
const float uHeightOffset = 1.0 / 1080.0;

float getGaussWeight(float currentPos, float sigma)
{
return 1.0 / sigma * exp(- (currentPos * currentPos) / (2.0 * sigma * sigma));
}


void main() {
    vec2 uv = vTextureCoord.xy;
    vec4 originColor = texture2D(sTexture, uv);

    int diameter = 2 * blurRadius + 1;
    vec4 sampleTex = vec4(0, 0, 0, 0);
    vec3 col = vec3(0, 0, 0);
    float weightSum = 0.0;
    for (int i = 0; i < diameter; i++) {
        vec2 offset = vec2(float(i - blurRadius) * uWidthOffset, float(i - blurRadius) * uHeightOffset);
        sampleTex = vec4(texture2D(sTexture, vTextureCoord.st + offset));
        float index = float(i);
        float gaussWeight = getGaussWeight(index - float(diameter - 1) / 2.0, (float(diameter - 1) / 2.0 + 1.0) / 2.0);
        col += sampleTex.rgb * gaussWeight;
        weightSum += gaussWeight;
    }
    vec4 mohu = vec4(col / weightSum, sampleTex.a);
    
    gl_FragColor = mohu;
}
"""
    }
}
