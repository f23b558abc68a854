package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * 柔光: blurs the frame into a glow and soft-light blends the glow over the frame, mixed in by
 * opacity (0 leaves the frame unchanged). opacity is parameter1, so snapshots keep it.
 */
class SoftLightFilter : BaseFilter(), OneParameterFilter {

    /** Weight of the blended result against the original frame. */
    var opacity = 0f
    /** Taps on each side of the glow blur, along both axes. */
    var blurRadius = 8
    /** Gain applied to the glow before blending. */
    var intensity = 1f
    /** Blur step per tap, in hundredths of the texture width (u_x) and height (u_y). */
    var u_x = 0.15f
    var u_y = 0.1f
    /** Brightness offset of the glow, in tenths. */
    var y = 0f
    /** 0 soft-light blends the glow; any other value shows the glow itself (normal blend). */
    var blendMode = 0

    private var opacityLocation = -1
    private var blurRadiusLocation = -1
    private var intensityLocation = -1
    private var rangeLocation = -1
    private var yLocation = -1
    private var blendModeLocation = -1

    override fun setParameter1(value: Float) {
        opacity = value
    }

    override fun getParameter1(): Float = opacity

    override fun getFragmentShader(): String = FRAGMENT_SHADER

    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        opacityLocation = GLES20.glGetUniformLocation(programHandle, "opacity")
        blurRadiusLocation = GLES20.glGetUniformLocation(programHandle, "blurRadius")
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        rangeLocation = GLES20.glGetUniformLocation(programHandle, "u_Range")
        yLocation = GLES20.glGetUniformLocation(programHandle, "y")
        blendModeLocation = GLES20.glGetUniformLocation(programHandle, "blendMode")
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(opacityLocation, opacity)
        GLES20.glUniform1i(blurRadiusLocation, blurRadius)
        GLES20.glUniform1f(intensityLocation, intensity)
        GLES20.glUniform2f(rangeLocation, u_x, u_y)
        GLES20.glUniform1f(yLocation, y)
        GLES20.glUniform1i(blendModeLocation, blendMode)
        Egloo.checkGlError("SoftLightFilter.onPreDraw")
    }

    companion object {
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision highp float;
uniform samplerExternalOES sTexture;
varying vec2 vTextureCoord;
uniform float opacity;
uniform int blurRadius;
uniform float intensity;
uniform vec2 u_Range;
uniform float y;
uniform int blendMode;

float softLight(float base, float blend) {
    return blend < 0.5 ? 2.0 * base * blend + base * base * (1.0 - 2.0 * blend)
                       : sqrt(base) * (2.0 * blend - 1.0) + 2.0 * base * (1.0 - blend);
}

void main() {
    vec4 origin = texture2D(sTexture, vTextureCoord);
    vec2 texStep = u_Range / 100.0;
    float sigma = (float(blurRadius) + 1.0) / 2.0;
    vec3 sum = origin.rgb;
    float weightSum = 1.0;
    for (int i = 1; i <= 16; i++) {
        if (i > blurRadius) break;
        float w = exp(-float(i * i) / (2.0 * sigma * sigma));
        sum += w * (texture2D(sTexture, vTextureCoord + vec2(texStep.x * float(i), 0.0)).rgb
                  + texture2D(sTexture, vTextureCoord - vec2(texStep.x * float(i), 0.0)).rgb
                  + texture2D(sTexture, vTextureCoord + vec2(0.0, texStep.y * float(i))).rgb
                  + texture2D(sTexture, vTextureCoord - vec2(0.0, texStep.y * float(i))).rgb);
        weightSum += 4.0 * w;
    }
    vec3 glow = clamp(sum / weightSum * intensity + y / 10.0, 0.0, 1.0);
    vec3 blended = blendMode == 0
        ? vec3(softLight(origin.r, glow.r), softLight(origin.g, glow.g), softLight(origin.b, glow.b))
        : glow;
    gl_FragColor = vec4(mix(origin.rgb, blended, opacity), origin.a);
}
"""
    }
}
