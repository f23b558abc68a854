/*
 * Renders each camera frame with its red channel taken from a copy of the image rotated about the
 * frame centre, while green and blue stay in place, which produces a colour-fringe effect. The
 * rotation angle is the single filter parameter. onCreate caches the uniform locations of the
 * linked program. onPreDraw then uploads the current values before every draw, so a change to the
 * parameter shows on the next frame.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20

import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class SesanFilter : BaseFilter(), OneParameterFilter {

    companion object {
        /**
         * Each fragment rotates its coordinate about (0.5, 0.5) by intensity radians and reads red
         * there. For example, with intensity 0.1, coordinate (1.0, 0.5) centres to (0.5, 0). The
         * column-major mat2 gives (0.5·0.995, -0.5·0.0998), so red is read at about (0.9975,
         * 0.450). Alpha is always written as 1.
         */
        private const val FRAGMENT_SHADER = "" + "#extension GL_OES_EGL_image_external : require\n" + "precision highp float;\n" + "\n" + "// 传入的纹理坐标和纹理采样器\n" + "varying vec2 vTextureCoord;\n" + "uniform samplerExternalOES sTexture;\n" + "\n" + "// 角度转弧度的转换常量\n" + "uniform float intensity;\n" + "\n" + "void main() {\n" + "    // 中心点\n" + "    vec2 center = vec2(0.5, 0.5);\n" + "\n" + "    // 将坐标系移动到中心点\n" + "    vec2 centeredCoordinate = vTextureCoord - center;\n" + "\n" + "    // 旋转角度，这里是0.1度转换为弧度\n" + "    float angle = intensity;\n" + "\n" + "    // 旋转矩阵\n" + "    mat2 rotationMatrix = mat2(cos(angle), -sin(angle),\n" + "                               sin(angle), cos(angle));\n" + "\n" + "    // 应用旋转矩阵\n" + "    vec2 rotatedCoordinate = rotationMatrix * centeredCoordinate;\n" + "\n" + "    // 将坐标系移回原点\n" + "    rotatedCoordinate = rotatedCoordinate + center;\n" + "\n" + "    // 获取旋转后的颜色\n" + "    vec4 rotatedColor = texture2D(sTexture, rotatedCoordinate);\n" + "    vec2 gb = texture2D(sTexture, vTextureCoord).gb;\n" + "    // 输出颜色，R 分量经过旋转\n" + "    gl_FragColor = vec4(rotatedColor.r,gb, 1.0);\n" + "}\n" + "   "

    }

    /**
     * Angle in radians, passed straight to the shader, with no clamping or wrapping. 0 reproduces
     * the input colours exactly.
     */
    var intensity = 0.0f
        set(value) {
            field = value
        }

    private var intensityLocation = -1
    var x = 1296f
    var y = 1716f
    private var resolutionLocation = -1
    private var u_AngleLocation = -1
    private var u_StepsLocation = -1
    private var u_SampleLocation = -1
    private var u_ExpandFlagLocation = -1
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

    /**
     * The generic one-parameter interface drives the rotation angle, so any float the caller
     * supplies, negative included, reaches the shader unchanged.
     */
    override fun setParameter1(value: Float) {
        setintensity(value)

    }

    override fun getParameter1(): Float {
        return getintensity()
    }

    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)

        // Locations are valid only for this program handle, so they are looked up after the base
        // class has created it.
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        u_AngleLocation = GLES20.glGetUniformLocation(programHandle, "u_Angle")
        u_SampleLocation = GLES20.glGetUniformLocation(programHandle, "u_Sample")
        u_StepsLocation = GLES20.glGetUniformLocation(programHandle, "u_Steps")
        u_ExpandFlagLocation = GLES20.glGetUniformLocation(programHandle, "u_ExpandFlag")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "resolution")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The program is released by the base class here, so its cached intensity location must
        // not be reused.
        intensityLocation = -1
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        // glUniform writes to the program currently in use, so these uploads belong in the
        // pre-draw hook that runs for every frame.
        GLES20.glUniform1f(intensityLocation, intensity)
        GLES20.glUniform1f(u_StepsLocation, u_Steps)
        GLES20.glUniform1f(u_SampleLocation, u_Sample)
        GLES20.glUniform1f(u_ExpandFlagLocation, u_ExpandFlag)
        GLES20.glUniform1f(u_AngleLocation, u_Angle)
        GLES20.glUniform1f(u_AngleLocation, u_Angle)
        GLES20.glUniform2f(resolutionLocation, x, y)
        // Surfaces a pending GL error after the uploads, labelled with this tag.
        Egloo.checkGlError("glUniform1f")
    }

    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }


}
