/*
 * Applies a one-dimensional Gaussian blur along the texture's x axis. The parameter, truncated to
 * an Int, becomes blurRadius. The shader averages 2 * blurRadius + 1 samples spaced 1/3080 of the
 * texture width apart, weights them by a Gaussian whose sigma grows with the radius, and divides
 * by the weight sum. onCreate looks up the uniform locations, and onPreDraw uploads the fields
 * each frame, with the shared enable flag able to force the radius to 0.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class GaussBlur2Filter : BaseFilter(), OneParameterFilter {

    /**
     * This field is uploaded as the intensity uniform. It is not the value set through
     * setParameter1, which drives blurRadius instead.
     */
    var intensity = 2.00f
    var blurRadius: Int = 0

    /**
     * This method stores the blur radius, in samples per side, rather than intensity.
     * setParameter1 passes value.toInt(), so 7.9 becomes 7.
     */
    fun setintensity(intensity: Int ) {

        this.blurRadius = intensity

    }

    fun getintensity():Int {
        return blurRadius
    }

    override fun setParameter1(value: Float) {
        setintensity(value.toInt())

    }

    override fun getParameter1(): Float {
        return getintensity().toFloat()
    }

    /**
     * Sigma is (blurRadius + 1) / 2. At radius 8 there are 17 taps with sigma 4.5, and the outer
     * taps weigh exp(-64 / 40.5) ≈ 0.21 of the center. At radius 0 the single tap returns the
     * source color. Output alpha comes from the last sample, at offset +blurRadius.
     */
    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }



    private var highlightsLocation: Int = -1
    private var shadowsLocation: Int = -1
    private var exposureLocation: Int = -1
    private var opacityLocation: Int = -1
    private var intensityLocation: Int = -1
    private var resolutionLocation: Int = -1
    private var blurRadiusLocation: Int = -1
    private var u_RangeLocation: Int = -1
    private var blendModeLocation: Int = -1
    private var orderLocation: Int = -1

    /**
     * These fields are uploaded unchanged each frame: x and y as iResolution, u_x and u_y as
     * u_Range, and the rest under their own names.
     */
    var x = 1296f
    var y = 1716f
    var u_x = 0f
    var u_y = 0.3f
    var opacity = 1f
    var shadows = -0.00f
    var exposure = -0.00f
    var highlights: Float = 0f
    var blendMode: Int = 0
    var order: Int = 0

    companion object {
        private val FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external: require
precision highp float;
uniform samplerExternalOES sTexture;
varying vec2 vTextureCoord;

//模糊半径，越大模糊颗粒度越精细，0-10，推荐8
uniform int blurRadius;
const float uWidthOffset = 1.0 / 3080.0;
const float uHeightOffset = 0.0 ;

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

        // Shared switch for all instances; when false the blur radius is sent as 0.
        var enable : Boolean = true
    }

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
        // When enable is false, multiplying by 0 makes the diameter 1, so the shader passes each
        // pixel through unchanged.
        GLES20.glUniform1i(blurRadiusLocation, blurRadius*if(enable) 1 else 0)
        GLES20.glUniform1i(orderLocation, order)
        GLES20.glUniform1i(blendModeLocation, blendMode)
        GLES20.glUniform2f(resolutionLocation, x, y)
        GLES20.glUniform2f(u_RangeLocation, u_x, u_y)
        GLES20.glUniform1f(opacityLocation, opacity)
        Egloo.checkGlError("glUniform1f")
    }
}
