/*
 * A camera filter that blurs each fragment along arcs rotated around a center point. It averages
 * the source sample with rotated samples on both sides, then fades the blur by distance from that
 * center. One float, brightness, drives every uniform: onCreate looks up nine uniform locations,
 * and onPreDraw uploads brightness to each, with the two texture-size uniforms getting its integer
 * truncation.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class ZaoFilter: BaseFilter(), OneParameterFilter {

    /**
     * Tracing the default 2.0 through the shader, sampleCount 2 gives one loop pass and factor 2
     * gives a 20° range stepped 10° each way. Each fragment therefore averages three samples, each
     * with weight 1.
     */
    var brightness = 2.0f
    private var brightnessLocation = -1
    private var factorLocation = -1
    private var stepValueLocation = -1
    private var sampleCountLocation = -1
    private var rotateAlphaLocation = -1
    private var centerXLocation = -1
    private var centerYLocation = -1
    private var baseTexWidthLocation = -1
    private var baseTexHeightLocation = -1


    override fun setParameter1(value: Float) {
        // setParameter1(0) gives brightness 2 and setParameter1(-1) gives 0. getParameter1 reports
        // brightness / 2 - 1, which is 0 at the default 2.0.
        brightness = (value + 1) * 2
    }
    override fun getParameter1(): Float
        = brightness / 2 - 1
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        brightnessLocation = GLES20.glGetUniformLocation(programHandle, "brightness")
        // Only the brightness location is checked; the other eight are stored as returned, which
        // is -1 when the name is not an active uniform.
        Egloo.checkGlProgramLocation(brightnessLocation, "brightness")
        factorLocation = GLES20.glGetUniformLocation(programHandle, "factor")
        stepValueLocation = GLES20.glGetUniformLocation(programHandle, "stepValue")
        sampleCountLocation = GLES20.glGetUniformLocation(programHandle, "sampleCount")
        rotateAlphaLocation = GLES20.glGetUniformLocation(programHandle, "rotateAlpha")
        centerXLocation = GLES20.glGetUniformLocation(programHandle, "centerX")
        centerYLocation = GLES20.glGetUniformLocation(programHandle, "centerY")


        baseTexWidthLocation = GLES20.glGetUniformLocation(programHandle, "baseTexWidth")
        baseTexHeightLocation = GLES20.glGetUniformLocation(programHandle, "baseTexHeight")

    }

    override fun onDestroy() {
        super.onDestroy()
        // Only this location is cleared. onCreate fetches all nine again, and until then the
        // brightness upload is ignored.
        brightnessLocation = -1
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(brightnessLocation, brightness)
        GLES20.glUniform1f(factorLocation, brightness)
        GLES20.glUniform1f(stepValueLocation, brightness)
        GLES20.glUniform1f(sampleCountLocation, brightness)
        GLES20.glUniform1f(rotateAlphaLocation, brightness)
        // The center is uploaded as (brightness, brightness), which is (2, 2) at the default.
        // Every uv in the unit square then lies at least √2 away, so radius / SQRT2 ≥ 1 passes the
        // smoothstep's upper edge of 0.3. k becomes 1, and the output is the 95% blend of blur
        // over source.
        GLES20.glUniform1f(centerXLocation, brightness)
        GLES20.glUniform1f(centerYLocation, brightness)

        // toInt truncates toward zero, so the default 2.0 sends width and height as 2. The shader
        // divides one by the other, so equal values give an aspect ratio of 1.
        GLES20.glUniform1i(baseTexWidthLocation, brightness.toInt())
        GLES20.glUniform1i(baseTexHeightLocation, brightness.toInt())

        Egloo.checkGlError("glUniform1f")
    }

    companion object {
        /**
         * In rotate, the degrees-to-radians step divides by brightness and then multiplies by it,
         * which cancels for nonzero brightness. Scaling y by baseTexHeight / baseTexWidth before
         * the rotation and undoing it after keeps the arcs circular on non-square ratios.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
            precision highp float;
precision highp int;

varying highp vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform float brightness;
uniform int baseTexWidth;
uniform int baseTexHeight;

uniform float stepValue;
uniform float factor;
uniform float sampleCount;
uniform float rotateAlpha;
uniform float centerX;
uniform float centerY;

#define SQRT2 1.414214
#define PI 3.1415926

vec2 rotate(vec2 point, float angle, vec2 center)
{  
    float anglePI = angle * PI/brightness/ 180.0*brightness;
    mat2 rot = mat2(cos(anglePI), sin(anglePI),
    -sin(anglePI), cos(anglePI));
    point -= center;
    point.y *= float(baseTexHeight) / float(baseTexWidth);
    point = rot * point;
    point.y /= float(baseTexHeight) / float(baseTexWidth);
    point += center;
    return point;
}

vec4 rotateBlur(vec2 uv, float sampleCount, float range, vec2 center)
{
    int count = int(floor(sampleCount));
    vec4 result = vec4(0.0);
    vec2 OffsetL = vec2(0.0);
    vec2 OffsetR = vec2(0.0);
    float sum_weights = 0.0;

    vec4 src = texture2D(sTexture, uv);
    result = texture2D(sTexture, uv);
    sum_weights += 1.0;

    OffsetL =  rotate(uv, range / float(count), center);
    OffsetR =  rotate(uv, -range / float(count), center);
    float _rotateAlpha = 1.0;
    for (int i = 1; i < count; ++i)
    {
        result +=  texture2D(sTexture, OffsetL) * _rotateAlpha;
        result +=  texture2D(sTexture, OffsetR) * _rotateAlpha;
        OffsetL =  rotate(OffsetL, range / float(count), center);
        OffsetR =  rotate(OffsetR, -range / float(count), center);
        sum_weights += 2.0 * _rotateAlpha;
        _rotateAlpha *= rotateAlpha;
    }

    result /= sum_weights;
    float baseRatio = float(baseTexWidth) / float(baseTexHeight);
    uv -= 0.5;
    uv.y /= baseRatio;
    uv += 0.5;
    float radius = length(uv - center);
    result = mix(src, result, 0.95);
    float k = smoothstep(stepValue/10.0 - 0.2, stepValue/10.0 + 0.1, radius/SQRT2);
    result = mix(src, result, k);
    result.a = 1.0;
    return result;
}

void main(){
    vec4 colSrc;

    vec2 center = vec2(centerX, centerY);
    colSrc = rotateBlur(vTextureCoord, sampleCount, factor * 10.0, center);
    vec4 baseColor = texture2D(sTexture, vTextureCoord);
    colSrc = mix(baseColor, colSrc, 1.0);
    gl_FragColor = colSrc;
    gl_FragColor.a = baseColor.a;
//        gl_FragColor.r = factor*255;
   
}
        """
    }

    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }
}
