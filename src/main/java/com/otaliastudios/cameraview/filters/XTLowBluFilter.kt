/*
 * Blurs each camera frame along one straight direction chosen by an angle in degrees. The kernel
 * is Gaussian and is evaluated in gamma-2.2 linear space. Tap count, tap spacing and a widening
 * flag are public fields, and the frame size in x and y sets the direction's scale. onCreate
 * caches the uniform locations once the program exists, and onPreDraw pushes every field to the
 * GPU before each draw. As a result, edits to the fields apply from the next frame.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20

import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * A directional gaussian blur filter.
 */
class XTLowBluFilter : BaseFilter(), OneParameterFilter {

    companion object {
        /**
         * dir = (cos θ, sin θ) / ratio, where ratio = (1 + 0.4·u_ExpandFlag)·720·iResolution /
         * min(iResolution). For a 1920×1080 frame with flag 1, ratio = (1792, 1008), so one step
         * is about 1.07 pixels on both axes. Tap i on each side gets weight normpdf(15·i/u_Sample,
         * σ=4), which puts the outermost pair at 3.75σ whatever the count. With u_Sample = 1 that
         * pair weighs about 0.00009 against a centre weight of about 0.0997, so the output nearly
         * equals the input. The loop stops at 1024 taps.
         */
        private const val FRAGMENT_SHADER = "" + "#extension GL_OES_EGL_image_external : require\n" + "precision highp float;\n" + "varying highp vec2 vTextureCoord;\n" + "uniform samplerExternalOES sTexture;\n" + "uniform float u_Angle;\n" + "uniform float u_Steps;\n" + "uniform float u_Sample;\n" + "uniform float u_ExpandFlag;\n" + "uniform vec2 iResolution;\n" + "\n" + "float normpdf(in float x, in float sigma)\n" + "{\n" + "    return 0.39894*exp(-0.5*x*x/(sigma*sigma))/sigma;\n" + "}\n" + "vec4 gaussianBlur(samplerExternalOES i_InputTex, vec2 i_Uv, vec2 i_Dir)\n" + "{\n" + "    float sigma = 4.0;\n" + "    float weight = normpdf(0.0, sigma);\n" + "\n" + "    vec4 sum            = vec4(0.0);\n" + "    vec4 result         = vec4(0.0);\n" + "    vec2 unit_uv        = i_Dir * u_Steps;\n" + "    float gamma         = 2.2;\n" + "    vec4 curColor       = texture2D(i_InputTex, i_Uv);\n" + "    vec4 centerPixel    = pow(curColor, vec4(gamma))*weight;\n" + "    float sum_weight    = weight;\n" + "    // #ifdef GLOWSAMPLE\n" + "    float s = u_Sample;\n" + "    for (int i=1;i<=1024;i++)\n" + "    {\n" + "        if (float(i)>u_Sample) break;\n" + "        vec2 curRightCoordinate = i_Uv+float(i)*unit_uv;\n" + "        vec2 curLeftCoordinate  = i_Uv+float(-i)*unit_uv;\n" + "        vec4 rightColor = texture2D(i_InputTex, curRightCoordinate);\n" + "        vec4 leftColor = texture2D(i_InputTex, curLeftCoordinate);\n" + "        weight = normpdf(float(i) / s * 15.0, sigma);\n" + "        sum+=pow(rightColor, vec4(gamma))*weight;\n" + "        sum+=pow(leftColor, vec4(gamma))*weight;\n" + "        sum_weight+=weight*2.0;\n" + "    }\n" + "    // #endif\n" + "    result = (sum+centerPixel)/sum_weight;\n" + "    result = pow(result, vec4(1.0 / gamma));\n" + "    return clamp(result, 0.0, 1.0);\n" + "}\n" + "\n" + "void main()\n" + "{\n" + "    float theta = u_Angle * 3.1415926 / 180.;\n" + "    vec2 ratio = (1.0+u_ExpandFlag*0.4) * 720.0 * iResolution.xy / min(iResolution.x, iResolution.y);\n" + "    vec2 dir = vec2(cos(theta), sin(theta)) / ratio;\n" + "    vec4 color = gaussianBlur(sTexture, vTextureCoord, dir);\n" + "    gl_FragColor = color;\n" + "    gl_FragColor.rgb = clamp(gl_FragColor.rgb, 0.0, gl_FragColor.a);\n" + "}\n" + "\n" + "   "
    }

    var intensity = 2.0f
        set(value) {
            field = value

        }

    private var intensityLocation = -1
    /**
     * Fed to iResolution. At the default (1, 1), min is 1, so the ratio is 1008 on both axes
     * whatever the real frame shape is.
     */
    var x = 1f
    var y = 1f
    private var resolutionLocation = -1
    private var u_AngleLocation = -1
    private var u_StepsLocation = -1

    private var u_SampleLocation = -1

    private var u_ExpandFlagLocation = -1

    /**
     * u_Angle is in degrees. u_Steps multiplies the spacing between taps. u_Sample is the number
     * of taps per side. u_ExpandFlag scales the ratio by 1 + 0.4·flag, so 1 shortens each step by
     * a factor of 1.4 relative to 0.
     */
    var u_Angle = 1.0f
    var u_Steps = 1.0f
    var u_Sample = 1.0f
    var u_ExpandFlag = 1.0f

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
     * Each location must come from the program just linked by the base class, and each stays valid
     * only until that program is released.
     */
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)

        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        u_AngleLocation = GLES20.glGetUniformLocation(programHandle, "u_Angle")
        u_SampleLocation = GLES20.glGetUniformLocation(programHandle, "u_Sample")
        u_StepsLocation = GLES20.glGetUniformLocation(programHandle, "u_Steps")
        u_ExpandFlagLocation = GLES20.glGetUniformLocation(programHandle, "u_ExpandFlag")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "iResolution")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the cached location after the base class releases the program.
        intensityLocation = -1
    }

    /**
     * Uploads every value for each frame, so field changes made between draws take effect on the
     * next one without re-creating the program.
     */
    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(intensityLocation, intensity)
        GLES20.glUniform1f(u_StepsLocation, u_Steps)
        GLES20.glUniform1f(u_SampleLocation, u_Sample)
        GLES20.glUniform1f(u_ExpandFlagLocation, u_ExpandFlag)
        GLES20.glUniform1f(u_AngleLocation, u_Angle)
        GLES20.glUniform2f(resolutionLocation, x, y)
        Egloo.checkGlError("glUniform1f")
    }

    /**
     * The base class compiles this source together with its own vertex shader, which supplies
     * vTextureCoord.
     */
    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }

}
