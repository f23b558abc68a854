/*
 * Blurs the camera texture horizontally: each output pixel is a weighted mean of its row
 * neighbours, using an S-shaped falloff that is 1 at the center and near 0 at the radius edge. The
 * intensity, set through setParameter1, is the radius. onCreate looks up the uniform locations
 * once per program, and onPreDraw uploads intensity and the (x, y, z, w) size each frame. For that
 * reason, x and y must hold the texture size in pixels before drawing.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * Applies a horizontal blur whose radius is controlled by the intensity.
 */
class BurHFilter : BaseFilter(), OneParameterFilter {

    var w: Float = 0f
    var z: Float = 0f

    fun setintensity(intensity: Float) {
        this.intensity = intensity
    }

    fun getintensity(): Float {
        return intensity
    }

    override fun setParameter1(value: Float) {
        setintensity(value)
    }

    override fun getParameter1(): Float {
        return getintensity()
    }

    /**
     * The shader clamps sample coordinates to 0.001–0.999, so taps past an edge repeat the border
     * pixels. At a 10.8 px radius the center tap weighs SCurve(1) = 1 and the outermost tap at 10
     * weighs SCurve(0.074) ≈ 0.011, so the divisor never reaches 0.
     */
    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }

    /**
     * The radius is a fraction of min(x, y), not pixels. For example, the default 0.01 at 1080x1920
     * gives 10.8 px, so taps run from -10 to 10 (21 samples).
     */
    private var intensity = 0.01f
    private var intensityLocation: Int = -1
    private var resolutionLocation: Int = -1

    /**
     * These are the width and height in pixels that become resolution.xy. With the defaults of 1,
     * the step is a whole texture width and 0.01 * 1 floors to 0, so only the center tap is taken.
     */
    var x = 1.0f
    var y = 1.0f

    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "resolution")
        Egloo.checkGlProgramLocation(intensityLocation, "intensity")
    }

    override fun onDestroy() {
        super.onDestroy()
        intensityLocation = -1
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(intensityLocation, intensity)
        GLES20.glUniform4f(resolutionLocation, x, y, z, w)
        Egloo.checkGlError("glUniform1f")
    }
    companion object {
        private  val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
            precision highp float;
precision highp float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform vec4 resolution;
uniform float intensity;

vec4 getPin0(vec2 uv) {
    return texture2D(sTexture, uv);
}

vec4 getPin0Clamp(vec2 uv) {
    return getPin0(clamp(uv, 0.001, 0.999));
}

float SCurve(float x) {
    x = x * 2.0 - 1.0;
    return -x * abs(x) * 0.5 + x + 0.5;
}

vec4 BlurH(vec2 size, vec2 uv, float radius) {
    lowp vec4 A = vec4(0.0);
    vec4 C = vec4(0.0);

    float widthStep = 1.0 / size.x;

    float divisor = 0.0;
    float weight = 0.0;

    float radiusPixels = radius * min(size.x, size.y);
    float radiusMultiplier = 1.0 / max(radiusPixels, 1.0);

    for (float x = -floor(radiusPixels); x <= floor(radiusPixels); x++) {
        A = getPin0Clamp(uv + vec2(x * widthStep, 0.0));
        weight = SCurve(1.0 - (abs(x) * radiusMultiplier));
        C += A * weight;
        divisor += weight;
    }

    return C / divisor;
}

void main() {
    gl_FragColor = BlurH(resolution.xy, vTextureCoord, intensity);
}
   """
    }
}
