/*
 * Adds per-channel random noise: the shader hashes each pixel's grid cell together with a time
 * seed, and onPreDraw derives that seed from the frame timestamp so the grain changes over time.
 * Texture coordinates are snapped to a grid of u_maxRadius cells per axis, so every pixel in a
 * cell shares one noise value. The strength sent is intensity times the shared scale times 0.66.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * Adds time-varying random noise to each color channel of the texture.
 */
class DNoiseFilter : BaseFilter(), OneParameterFilter {

    var intensity = 0.00f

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

    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }


    private var intensityLocation: Int = -1
    private var resolutionLocation: Int = -1
    private var u_TimeLocation: Int = -1
    private var rgbOffsetLocation: Int = -1
    private var u_SampleLocation: Int = -1
    private var u_ExpandFlagLocation: Int = -1
    private var u_maxRadiusLocation: Int = -1

    /**
     * At 0, red, green and blue get the same noise value, so the grain is gray. A nonzero value
     * offsets the green and blue time seeds by 100 and 1000 times this value.
     */
    var rgbOffset : Float = 0f
    /**
     * This is the number of grid cells per texture axis. At 500, each cell spans 1/500 of the
     * width, about 2.6 px of a 1296 px frame.
     */
    var u_maxRadius : Float = 500f
    var x = 1296f
    var y =1716f

    companion object {
        private val FRAGMENT_SHADER = """
#extension GL_OES_EGL_image_external : require
precision highp float;
uniform float intensity;
uniform samplerExternalOES sTexture;
varying vec2 vTextureCoord;
uniform float u_Time; 
uniform float maxRadius;
uniform float rgbOffset;
// 伪随机数生成器
float random(vec2 co,float t) {
    // 使用正弦函数和时间变量生成随机数
    return fract(sin(dot(co.xy ,vec2(12.9898,78.233))+t) * 43758.5453);
}

void main() {
    // 获取当前像素的颜色
    vec4 color = texture2D(sTexture, vTextureCoord);
   
    // 生成噪点
    vec2 xy = vec2(floor(vTextureCoord.x * maxRadius) / maxRadius, floor(vTextureCoord.y * maxRadius) / maxRadius);
    float noiser = random(xy,u_Time)-0.5;
    float noiseg = random(xy,u_Time-100.0*rgbOffset)-0.5;
    float noiseb = random(xy,u_Time-1000.0*rgbOffset)-0.5;

    // 将噪点应用于像素的颜色
    color.r += noiser * intensity; 
    color.g += noiseg * intensity; 
    color.b += noiseb * intensity; 
    // 输出最终颜色
    gl_FragColor = color;
}
   """

        /**
         * This value is shared by all instances and multiplied into the uploaded intensity. For
         * example, intensity 0.5 at scale 1 sends 0.33; since each noise sample lies in [-0.5,
         * 0.5), a channel then moves by at most about 0.165.
         */
        var scale: Float = 1f
    }

    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        u_TimeLocation = GLES20.glGetUniformLocation(programHandle, "u_Time")
        u_maxRadiusLocation = GLES20.glGetUniformLocation(programHandle, "maxRadius")
        rgbOffsetLocation = GLES20.glGetUniformLocation(programHandle, "rgbOffset")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "resolution")
    }

    override fun onDestroy() {
        super.onDestroy()
        intensityLocation = -1
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(intensityLocation, intensity*scale * 0.66f)
        GLES20.glUniform1f(u_maxRadiusLocation, u_maxRadius)
        GLES20.glUniform1f(rgbOffsetLocation, rgbOffset)
        // This is integer math on a Long: the microsecond remainder within a second, divided by
        // 50000, gives 0–19, which is then multiplied by 50. The seed therefore steps every 50 ms
        // and repeats each second; for example, 1234567 µs gives 234567, then 4, then 200.
        GLES20.glUniform1f(u_TimeLocation, ((timestampUs % 1000000 )/50000 *50).toFloat()   )
        GLES20.glUniform2f(resolutionLocation,x,y)

        Egloo.checkGlError("glUniform1f")
    }

}
