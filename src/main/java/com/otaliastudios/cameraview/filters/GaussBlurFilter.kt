/*
 * Renders a one-dimensional Gaussian blur along the vertical texture axis of an external camera
 * texture, with a weight curve whose width follows an integer radius. The radius is the single
 * parameter exposed through setParameter1 and getParameter1, and it is truncated to an Int on the
 * way in. onCreate looks up uniform locations in the linked program, and onPreDraw uploads the
 * stored field values on every frame. onCreate therefore has to run first, or every upload goes to
 * location -1. The companion flag enable is shared by every instance and is read on each draw.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class GaussBlurFilter : BaseFilter(), OneParameterFilter {
    companion object {
        /**
         * Shared by all GaussBlurFilter instances. Flipping it changes the radius each instance
         * sends on its next onPreDraw, without touching the stored blurRadius.
         */
        var enable: Boolean = true
        /**
         * Each of the 2*blurRadius+1 taps moves 1/3080 in texture y and nothing in x. The weighted
         * sum is divided by weightSum, so the weights add up to one. Sigma is (blurRadius+1)/2:
         * with blurRadius 2 the taps sit at -2..2, sigma is 1.5, and the raw weights are about
         * 0.27, 0.53, 0.67, 0.53 and 0.27 before normalising. With blurRadius 0 a single tap at
         * offset zero returns the pixel itself.
         */
        private const val FRAGMENT_SHADER = "\n" +
                "#extension GL_OES_EGL_image_external: require\n" +
                "precision highp float;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "varying vec2 vTextureCoord;\n" +
                "\n" +
                "//模糊半径，越大模糊颗粒度越精细，0-10，推荐8\n" +
                "uniform int blurRadius;\n" +
                "const float uWidthOffset = 0.0 ;\n" +
                "const float uHeightOffset = 1.0 / 3080.0;\n" +
                "\n" +
                "float getGaussWeight(float currentPos, float sigma)\n" +
                "{\n" +
                "return 1.0 / sigma * exp(- (currentPos * currentPos) / (2.0 * sigma * sigma));\n" +
                "}\n" +
                "\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 uv = vTextureCoord.xy;\n" +
                "    vec4 originColor = texture2D(sTexture, uv);\n" +
                "\n" +
                "    int diameter = 2 * blurRadius + 1;\n" +
                "    vec4 sampleTex = vec4(0, 0, 0, 0);\n" +
                "    vec3 col = vec3(0, 0, 0);\n" +
                "    float weightSum = 0.0;\n" +
                "    for (int i = 0; i < diameter; i++) {\n" +
                "        vec2 offset = vec2(float(i - blurRadius) * uWidthOffset, float(i - blurRadius) * uHeightOffset);\n" +
                "        sampleTex = vec4(texture2D(sTexture, vTextureCoord.st + offset));\n" +
                "        float index = float(i);\n" +
                "        float gaussWeight = getGaussWeight(index - float(diameter - 1) / 2.0, (float(diameter - 1) / 2.0 + 1.0) / 2.0);\n" +
                "        col += sampleTex.rgb * gaussWeight;\n" +
                "        weightSum += gaussWeight;\n" +
                "    }\n" +
                "    vec4 mohu = vec4(col / weightSum, sampleTex.a);\n" +
                "    \n" +
                "    gl_FragColor = mohu;\n" +
                "}\n"



    }
    private var intensity = 2.0f
    /**
     * Of the values uploaded in onPreDraw, only this one matches a uniform declared in this
     * fragment shader. It starts at 0, so a new filter draws unblurred until a radius is set.
     */
    private var blurRadius = 0
    private var order = 0
    private var x = 1296.0f
    private var y = 1716.0f
    private var u_x = 0.0f
    private var u_y = 0.3f
    private var opacity = 1.0f
    private var blendMode = 0
    private var highlights = 0.0f
    private var shadows = -0.0f
    private var exposure = -0.0f

    fun getIntensity(): Float {
        return intensity
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }
    fun getBlurRadius(): Int {
        return blurRadius
    }

    fun setBlurRadius(blurRadius: Int) {
        this.blurRadius = blurRadius
    }

    fun getOrder(): Int {
        return order
    }

    fun setOrder(order: Int) {
        this.order = order
    }

    fun getX(): Float {
        return x
    }

    fun setX(x: Float) {
        this.x = x
    }

    fun getY(): Float {
        return y
    }

    fun setY(y: Float) {
        this.y = y
    }

    fun getU_x(): Float {
        return u_x
    }

    fun setU_x(u_x: Float) {
        this.u_x = u_x
    }

    fun getU_y(): Float {
        return u_y
    }

    fun setU_y(u_y: Float) {
        this.u_y = u_y
    }

    fun getOpacity(): Float {
        return opacity
    }

    fun setOpacity(opacity: Float) {
        this.opacity = opacity
    }

    fun getBlendMode(): Int {
        return blendMode
    }

    fun setBlendMode(blendMode: Int) {
        this.blendMode = blendMode
    }

    fun getHighlights(): Float {
        return highlights
    }

    fun setHighlights(highlights: Float) {
        this.highlights = highlights
    }

    fun getShadows(): Float {
        return shadows
    }

    fun setShadows(shadows: Float) {
        this.shadows = shadows
    }

    fun getExposure(): Float {
        return exposure
    }

    fun setExposure(exposure: Float) {
        this.exposure = exposure
    }

    /**
     * Despite the name, this stores into blurRadius, not intensity. setIntensity, with a capital
     * I, is the one that changes intensity.
     */
    fun setintensity(intensity:Int){
        this.blurRadius=intensity
    }

    fun getintensity():Int{
        return blurRadius
    }
    /**
     * The float goes through toInt, which drops the fraction toward zero, so 8.9 becomes radius 8
     * and -0.5 becomes 0.
     */
    override fun setParameter1(value: Float) {
        setintensity(value.toInt())

    }

    /**
     * Returns the radius as a whole-number float, so a parameter written as 8.9 reads back as 8.0.
     */
    override fun getParameter1(): Float {
        return getintensity().toFloat()

    }

    /**
     * Every location starts at -1 until onCreate fills it. GLES ignores glUniform calls on
     * location -1, so uploads made before onCreate, or for names that no linked shader declares,
     * have no effect.
     */
    private var highlightsLocation = -1
    private var shadowsLocation = -1
    private var exposureLocation = -1
    private var opacityLocation = -1
    private var intensityLocation = -1
    private var resolutionLocation = -1
    private var blurRadiusLocation = -1
    private var u_RangeLocation = -1
    private var blendModeLocation = -1
    private var orderLocation = -1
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
    /**
     * Sends every stored value on each frame, so a setter call takes effect on the next draw with
     * no other step needed.
     */
    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)

        GLES20.glUniform1f(highlightsLocation, highlights)
        GLES20.glUniform1f(shadowsLocation, shadows)
        GLES20.glUniform1f(exposureLocation, exposure)
        GLES20.glUniform1f(intensityLocation, intensity)
        // A disabled filter sends a zero radius, which leaves the image unblurred
        GLES20.glUniform1i(blurRadiusLocation, blurRadius*if (enable) 1 else 0)
        GLES20.glUniform1i(orderLocation, order)
        GLES20.glUniform1i(blendModeLocation, blendMode)
        GLES20.glUniform2f(resolutionLocation, x, y)
        GLES20.glUniform2f(u_RangeLocation, u_x, u_y)
        GLES20.glUniform1f(opacityLocation, opacity)
        // A single check follows all ten uploads, so it cannot tell which call failed, and its
        // label says glUniform1f even when a glUniform1i or glUniform2f call raised the error.
        Egloo.checkGlError("glUniform1f")
    }


    /**
     * The #extension line has to stay ahead of every declaration, as GLSL ES requires, because
     * sTexture is declared as a samplerExternalOES.
     */
    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }



}
