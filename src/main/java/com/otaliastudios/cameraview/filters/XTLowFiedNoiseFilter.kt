/*
 * Lays a noise image over each frame it draws, blending the two with a selectable mode and then
 * fading the result by a grey mask texture. A caller passes a Bitmap to setTexture2 before the
 * filter is created. onCreate looks up the uniform locations, uploads that bitmap to a GL texture
 * left bound on unit 1, and then recycles the bitmap. On each draw, onPreDraw copies the public
 * properties into the shader's uniforms and points sTexture2 at unit 1. The fragment shader then
 * blends the input color toward the noise blend with weight intensity times colorIntensity.
 * onDestroy deletes the texture, so the create/draw/destroy order must hold.
 */
package com.otaliastudios.cameraview.filters

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * The private fields hold uniform locations, which are valid only between onCreate and onDestroy
 * and only for the program handle passed to onCreate. The public properties are plain values that
 * onPreDraw reads again on every draw, so they can change at any time without any GL call.
 * getParameter1 reports intensity as the filter's one parameter.
 */
class XTLowFiedNoiseFilter : BaseFilter(), OneParameterFilter {

    /**
     * Every location starts at -1 until onCreate fills it in. GLES ignores a glUniform call made
     * at location -1, so a value sent to such a location is simply not stored rather than raising
     * an error.
     */
    private var intensityLocation = -1
    private var colorIntensityLocation = -1
    private var resolutionLocation = -1
    private var blendModeLocation = -1
    private var u_RangeLocation = -1
    private var texScaleLocation = -1
    private var u_ExpandFlagLocation = -1

    /**
     * intensity of the effect: 0-0.8
     */
    var intensity = 10f

    /**
     * Backs getParameter1, so the reported parameter is the raw intensity with no rescaling; with
     * the default value it reports 10.
     */
    fun getintensity(): Float {
        return intensity
    }

    /**
     * Picks the shader branch: 1 is Add, 2 Multiply, 3 Overlay, 4 Film and 5 Difference. Any other
     * value, including 0 and this default of 22, falls through to the Screen branch.
     */
    var blendMode = 22

    var u_x = 0.5f
    var u_y = 0.5f

    var texScale = 1f

    /**
     * Sent as colorIntensity, which the shader multiplies into intensity where it once had
     * u_intensityR/G/B (0-1, 0.1 each): the blend weight is intensity * colorIntensity, 1 at the
     * defaults.
     */
    var colorIntensity = 0.1f

    /**
     * Must be set through setTexture2 before onCreate runs, because reading an unset lateinit
     * property throws UninitializedPropertyAccessException. onCreate recycles this bitmap after
     * the upload, so the caller must not draw with it afterwards and must supply a new bitmap
     * before any later onCreate.
     */
    lateinit var bitmap:Bitmap;

    /**
     * x and y are sent as iResolution. With u_borderWidth at 0 the shader uses only their ratio,
     * so 1080 by 1920 gives the same picture as 9 by 16. At the default of 1 by 1 the aspect
     * scaling of the noise coordinate changes nothing.
     */
    var x = 1f
    var y = 1f

    /**
     * Only stores the reference; the upload happens in onCreate. Calling this after onCreate
     * therefore leaves the texture already on the GPU unchanged.
     */
    fun setTexture2(bitmap: Bitmap){
        this.bitmap = bitmap
    }


    /**
     * Location of the sampler that reads the noise texture. onPreDraw sets it to 1 so that it
     * matches the GL_TEXTURE1 unit bound at the end of onCreate.
     */
    var sTexture2Location = -1;

    /**
     * A one-element array, because glGenTextures and glDeleteTextures pass texture names through
     * an int array. texid[0] holds the noise texture's name from onCreate until onDestroy.
     */
    private val texid = IntArray(1);


    override fun getParameter1(): Float {
        return getintensity()
    }

    override fun setParameter1(value: Float) {
    }

    /**
     * Must run with the GL context current and after setTexture2. The order matters: the texture
     * is generated and bound before texImage2D so that the upload goes into it, its parameters are
     * set while it is bound, and only after that is the bitmap recycled.
     */
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        // The shader multiplies colorIntensity by intensity. Uniforms start at zero after linking,
        // so if either value never reaches the shader the blend weight is 0 and every pixel keeps
        // its input color.
        colorIntensityLocation = GLES20.glGetUniformLocation(programHandle, "colorIntensity")
        texScaleLocation = GLES20.glGetUniformLocation(programHandle, "texScale")
        u_RangeLocation = GLES20.glGetUniformLocation(programHandle, "u_Range")
        blendModeLocation = GLES20.glGetUniformLocation(programHandle, "blendMode")
        u_ExpandFlagLocation = GLES20.glGetUniformLocation(programHandle, "u_ExpandFlag")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "iResolution")


        // 创建纹理对象
        GLES20.glGenTextures(1, texid, 0);
        // 绑定纹理对象
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texid[0]);
        // 将Bitmap加载至OpenGL
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // 配置边缘过渡参数
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // GL_LINEAR is a non-mipmap filter, and only a texture without mipmaps was uploaded. The
        // default minification filter is a mipmap mode, and with it a texture that has only level
        // 0 is incomplete and samples as black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // CLAMP_TO_EDGE on both axes makes any noise coordinate past 1, for example after the seed
        // shift, repeat the edge texel instead of wrapping. In ES 2.0 it is also what allows a
        // non-power-of-two bitmap to be sampled at all, together with a non-mipmap filter.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The pixels now live in GL memory, so the Java-side copy is freed at once. The bitmap
        // field still points at the recycled object afterwards.
        bitmap.recycle();

        sTexture2Location = GLES20.glGetUniformLocation(programHandle,
                "sTexture2");
        // Activating unit 1 and binding again is what attaches texid[0] to unit 1; the earlier
        // bind went to whichever unit was active at that moment. GL_TEXTURE1 is still the active
        // unit when onCreate returns.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texid[0]);
    }

    /**
     * glDeleteTextures frees the noise texture and needs the context still current. Because the
     * earlier bitmap was recycled, running onCreate again needs a fresh bitmap from setTexture2
     * first.
     */
    override fun onDestroy() {
        super.onDestroy()
        GLES20.glDeleteTextures(1, texid, 0);
        intensityLocation = -1
    }

    /**
     * Every value is uploaded on every draw, so changing a public property takes effect on the
     * next draw with no extra call. glUniform writes into the program currently in use, so these
     * calls depend on the filter's program being current when this runs.
     */
    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        // Only the product of intensity and colorIntensity reaches the blend. 10 * 0.1 = 1
        // replaces each channel fully with the blend result, and 5 * 0.1 = 0.5 lands halfway. The
        // product is not clamped, so 10 * 0.2 = 2 overshoots to input + 2 * (blend - input).
        // Multiply instead adds the weighted product on top of the input.
        GLES20.glUniform1f(intensityLocation, intensity);
        GLES20.glUniform1f(colorIntensityLocation, colorIntensity);
        GLES20.glUniform1f(texScaleLocation, texScale);
        // blendMode is declared int, so it must be sent with glUniform1i; glUniform1f on an int
        // uniform is a GL error. In Film mode (4) the noise is first color-burned against 0.5,
        // which maps n to max(2n - 1, 0), so 0.8 becomes 0.6 and anything at or below 0.5 becomes
        // 0. The result is then screened over the Overlay result with a weight computed from the
        // input's luma, using the 0.299/0.587/0.114 weights.
        GLES20.glUniform1i(blendModeLocation, blendMode);
        GLES20.glUniform2f(u_RangeLocation, u_x, u_y);
        // The shader divides by both components, so neither x nor y may be zero; a zero would turn
        // the noise coordinate and aspectRatio into inf or NaN.
        GLES20.glUniform2f(resolutionLocation, x, y);
        // 1 names texture unit 1, not the texture object, and it has to match the GL_TEXTURE1 unit
        // chosen in onCreate.
        GLES20.glUniform1i(sTexture2Location, 1);
        // GL error flags stay set until they are read, so this one check after all the uploads
        // reports a failure from any call above, all under the single label glUniform1f.
        Egloo.checkGlError("glUniform1f")
    }

    /**
     * The returned source reads vTextureCoord, so it links only with a vertex shader that declares
     * a varying of exactly that name and type.
     */
    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }
    /**
     * The noise is read from sTexture2 at x shifted by noiseSeed. The coordinate is first
     * scaled by the short side over the long side so the noise is not stretched: at 1080x1920, x
     * is multiplied by 0.5625 and y is left alone.
     */
    companion object {
        /**
         * For each pixel the shader reads the noise color, blends it with inputImageTexture
         * according to blendMode, then weights the result. Multiply adds it: input 0.5, noise 0.4
         * and weight 1 give 0.5 + 0.2 = 0.7. Overlay doubles base*blend below 0.5, so 0.25 and 0.6
         * give 0.3, and screens above it, so 0.75 and 0.6 give 0.8. With u_borderWidth at 0 both
         * rounded masks are equal, so no border is drawn. Last, the red channel of
         * inputImageTexture3 scales the mask alpha: grey 1 keeps 0.112 of it, grey 0 keeps 0.789,
         * and mid-grey keeps all of it.
         */
        private const val FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
                "\n" +
                "precision highp float;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "\n" +
                "uniform vec2 iResolution;\n" +
                "//0-0.8\n" +
                "uniform float intensity;\n" +
                "uniform float colorIntensity;\n" +
                "////0-1\n" +
                "//float u_intensityR = 0.1;\n" +
                "////0-1\n" +
                "//float u_intensityG = 0.1;\n" +
                "////0-1\n" +
                "//float u_intensityB = 0.1;\n" +
                "////0.22-1\n" +
                "//float u_scale = 0.3;\n" +
                "////0.2-1\n" +
                "//float u_scaleR = 1.0;\n" +
                "////0.2-1\n" +
                "//float u_scaleG = 1.0;\n" +
                "////0.2-1\n" +
                "//float u_scaleB = 1.0;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture3;\n" +
                "//边框颜色\n" +
                "vec3 u_borderColor = vec3(1.0,1.0,1.0);\n" +
                "//边框宽度，0-50\n" +
                "float u_borderWidth = 0.0;\n" +
                "//noise render rect center(0-1)\n" +
                "vec2 noiseCenter = vec2(0.5,0.5);\n" +
                "//noise render rect size(0-1)\n" +
                "vec2 noiseRange = vec2(1.0,1.0);\n" +
                "//Screen = 0, Add = 1, Mult = 2, Overlay = 3, Film = 4, Difference = 5\n" +
                "uniform int blendMode;\n" +
                "float u_radius = 0.0;\n" +
                "float u_smoothing = 0.0;\n" +
                "vec3 factor1 = vec3(0.0,0.0,0.0);\n" +
                "//uniform float u_seed;\n" +
                "uniform sampler2D sTexture2;\n" +
                "//random seed,0-1\n" +
                "uniform float noiseSeed;\n" +
                "\n" +
                "\n" +
                "//#define BlendOverlayf(base, blend)      (base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) * (1.0 - blend)))\n" +
                "//#define BlendOverlay(base, blend)       vec3(BlendOverlayf(base.r, blend.r), BlendOverlayf(base.g, blend.g), BlendOverlayf(base.b, blend.b))\n" +
                "//#define BlendColorBurnf(base, blend)    ((blend == 0.0) ? blend : max((1.0 - ((1.0 - base) / blend)), 0.0))\n" +
                "//#define BlendColorBurn(base, blend)     vec3(BlendColorBurnf(base.r, blend.r), BlendColorBurnf(base.g, blend.g), BlendColorBurnf(base.b, blend.b))\n" +
                "//#define BlendScreen(base, blend)        (1.0 - (1.0 - base) * (1.0 - blend))\n" +
                "//#define BlendMultiply(base, blend)      (base * blend)\n" +
                "//#define BlendDifference(base, blend)    (abs(blend - base))\n" +
                "//#define BlendAdd(base, blend)           (blend + base)\n" +
                "\n" +
                "float BlendOverlayf(float base, float blend) {\n" +
                "    return (base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) * (1.0 - blend)));\n" +
                "}\n" +
                "\n" +
                "vec3 BlendOverlay(vec3 base, vec3 blend) {\n" +
                "    return vec3(BlendOverlayf(base.r, blend.r), BlendOverlayf(base.g, blend.g), BlendOverlayf(base.b, blend.b));\n" +
                "}\n" +
                "\n" +
                "float BlendColorBurnf(float base, float blend) {\n" +
                "    return ((blend == 0.0) ? blend : max((1.0 - ((1.0 - base) / blend)), 0.0));\n" +
                "}\n" +
                "\n" +
                "vec3 BlendColorBurn(vec3 base, vec3 blend) {\n" +
                "    return vec3(BlendColorBurnf(base.r, blend.r), BlendColorBurnf(base.g, blend.g), BlendColorBurnf(base.b, blend.b));\n" +
                "}\n" +
                "\n" +
                "vec3 BlendScreen(vec3 base, vec3 blend) {\n" +
                "    return (1.0 - (1.0 - base) * (1.0 - blend));\n" +
                "}\n" +
                "\n" +
                "vec3 BlendMultiply(vec3 base, vec3 blend) {\n" +
                "    return (base * blend);\n" +
                "}\n" +
                "\n" +
                "vec3 BlendDifference(vec3 base, vec3 blend) {\n" +
                "    return (abs(blend - base));\n" +
                "}\n" +
                "\n" +
                "vec3 BlendAdd(vec3 base, vec3 blend) {\n" +
                "    return (blend + base);\n" +
                "}\n" +
                "\n" +
                "// https://editor.isf.video/shaders/639b687b24251a001ac033d8\n" +
                "float roundedRectMask(vec2 uv, vec2 center, vec2 size, float radius, float aspectRatio, float smoothing)\n" +
                "{\n" +
                "    vec2 aspectCorrection = vec2(1.0, aspectRatio);\n" +
                "\n" +
                "    float cornerSDF = distance(\n" +
                "    aspectCorrection * abs(uv - center),\n" +
                "    aspectCorrection * size / 2.0 - radius\n" +
                "    );\n" +
                "    vec2 centerSDF = aspectCorrection * (abs(uv - center) - size / 2.0) + radius;\n" +
                "\n" +
                "    float cornerMask =\n" +
                "    step(0.0, centerSDF.y) *\n" +
                "    step(0.0, centerSDF.x) *\n" +
                "    smoothstep(cornerSDF - smoothing, cornerSDF + smoothing, radius);\n" +
                "    float horizontalMask =\n" +
                "    step(centerSDF.x, 0.0) *\n" +
                "    smoothstep(centerSDF.y - smoothing, centerSDF.y + smoothing, radius);\n" +
                "    float verticalMask =\n" +
                "    (1.0 - horizontalMask) *\n" +
                "    step(centerSDF.y, 0.0) *\n" +
                "    smoothstep(centerSDF.x - smoothing, centerSDF.x + smoothing, radius);\n" +
                "    return cornerMask + horizontalMask + verticalMask;\n" +
                "}\n" +
                "\n" +
                "vec4 saturation(vec4 color, float sat)\n" +
                "{\n" +
                "    vec3 temp1_1;\n" +
                "    lowp vec4 res_2;\n" +
                "    vec3 tmpvar_3;\n" +
                "    tmpvar_3 = (factor1 / ((\n" +
                "    (factor1.x + factor1.y)\n" +
                "    + factor1.z) / 0.02));\n" +
                "    float tmpvar_4;\n" +
                "    tmpvar_4 = (50.0 - sat*100.0);\n" +
                "    lowp vec4 tmpvar_5 = color;\n" +
                "    res_2.w = tmpvar_5.w;\n" +
                "    vec3 tmpvar_6;\n" +
                "    tmpvar_6.x = 0.0;\n" +
                "    tmpvar_6.y = (tmpvar_3.x * tmpvar_4);\n" +
                "    tmpvar_6.z = (tmpvar_3.y * tmpvar_4);\n" +
                "    temp1_1.yz = tmpvar_6.yz;\n" +
                "    temp1_1.x = ((1.0 - tmpvar_6.z) - tmpvar_6.y);\n" +
                "    res_2.x = dot (tmpvar_5.xyz, temp1_1);\n" +
                "    vec3 tmpvar_7;\n" +
                "    tmpvar_7.y = 0.0;\n" +
                "    tmpvar_7.x = (tmpvar_3.z * tmpvar_4);\n" +
                "    tmpvar_7.z = (tmpvar_3.y * tmpvar_4);\n" +
                "    temp1_1.xz = tmpvar_7.xz;\n" +
                "    temp1_1.y = ((1.0 - tmpvar_7.x) - tmpvar_7.z);\n" +
                "    res_2.y = dot (tmpvar_5.xyz, temp1_1);\n" +
                "    vec3 tmpvar_8;\n" +
                "    tmpvar_8.z = 0.0;\n" +
                "    tmpvar_8.x = (tmpvar_3.z * tmpvar_4);\n" +
                "    tmpvar_8.y = (tmpvar_3.x * tmpvar_4);\n" +
                "    temp1_1.xy = tmpvar_8.xy;\n" +
                "    temp1_1.z = ((1.0 - tmpvar_8.x) - tmpvar_8.y);\n" +
                "    res_2.z = dot (tmpvar_5.xyz, temp1_1);\n" +
                "    return res_2;\n" +
                "}\n" +
                "\n" +
                "\n" +
                "vec2 hash(vec2 p, float seed)\n" +
                "{\n" +
                "    vec3 p3 = fract(vec3(p.xyx) * vec3(.1031, .1030, .0973));\n" +
                "    p3 += dot(p3, p3.yzx+33.33 + seed);\n" +
                "    return fract((p3.xx+p3.yz)*p3.zy) * 2.0 - 1.0;\n" +
                "}\n" +
                "\n" +
                "float noise(in vec2 p, float i_step, float seed, float scale)\n" +
                "{\n" +
                "    vec2 i = vec2(floor(p / i_step));\n" +
                "    vec2 f = fract(p / (i_step));\n" +
                "\n" +
                "    vec2 u = f * f * (f * (6.0 * f - 15.0) + 10.0);// feel free to replace by a quintic smoothstep instead\n" +
                "    u = mix(f * u, u, smoothstep(0.3, 0.25, scale));\n" +
                "\n" +
                "    /* return mix( mix(  hash( (i+vec2(0,0))*i_step ).x,\n" +
                "                       hash( (i+vec2(1,0))*i_step ).x, u.x),\n" +
                "                 mix(  hash( (i+vec2(0,1))*i_step ).x,\n" +
                "                       hash( (i+vec2(1,1))*i_step ).x, u.x), u.y);*/\n" +
                "\n" +
                "    return mix(mix(dot(hash((i+vec2(0, 0))*i_step, seed), f-vec2(0.0, 0.0)),\n" +
                "    dot(hash((i+vec2(1, 0))*i_step, seed), f-vec2(1.0, 0.0)), u.x),\n" +
                "    mix(dot(hash((i+vec2(0, 1))*i_step, seed), f-vec2(0.0, 1.0)),\n" +
                "    dot(hash((i+vec2(1, 1))*i_step, seed), f-vec2(1.0, 1.0)), u.x), u.y);\n" +
                "}\n" +
                "\n" +
                "float grain(vec2 uv, float scale, float seed)\n" +
                "{\n" +
                "    float k = 2.0/max(0.1, scale);\n" +
                "    float n = noise(uv * 500.0, 500.0 / pow(2.0, floor(k)), seed, scale) * 0.5 + 0.5;\n" +
                "    float n2 = noise(uv * 300.0, 300.0 / pow(2.0, floor(k)), seed, scale) * 0.5 + 0.5;\n" +
                "    n = 0.6*n+0.4*n2;\n" +
                "    float n1 = noise(uv * 500.0, 500.0 / pow(2.0, floor(k) + 1.0), seed, scale) * 0.5 + 0.5;\n" +
                "    float n3 = noise(uv * 300.0, 300.0 / pow(2.0, floor(k) + 1.0), seed, scale) * 0.5 + 0.5;\n" +
                "    n1 = 0.6*n1+0.4*n3;\n" +
                "    n = mix(n, n1, fract(k));\n" +
                "    return n;\n" +
                "}\n" +
                "vec3 hash23(vec2 p){\n" +
                "    vec3 p3 = fract(p.xyx*234.5);\n" +
                "    p3+=dot(p3, p3.yzx+15.4);\n" +
                "    return fract((p3.xyz+p3.yzx)*p3.zyx);\n" +
                "}\n" +
                "float colorAdjust(float c, float brightness, float contrast)\n" +
                "{\n" +
                "    c += brightness*0.3;\n" +
                "    if (contrast>0.0)\n" +
                "    {\n" +
                "        c = (c-0.5)*(contrast*10.0+1.0) + 0.5;\n" +
                "    }\n" +
                "    else\n" +
                "    {\n" +
                "        c = (c-0.5)*(contrast+1.0) + 0.5;\n" +
                "    }\n" +
                "    // c = clamp(c, 0.0, 1.0);\n" +
                "    return c;\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec2 st_0 = vTextureCoord;\n" +
                "    st_0.x *= iResolution.x / iResolution.y;\n" +
                "\n" +
                "    // float n_r = grain(st_0, u_scale * u_scaleR, u_seed);\n" +
                "    // float n_g = n_r;\n" +
                "    // float n_b = n_r;\n" +
                "    // if (u_monochrome == 0)\n" +
                "    // {\n" +
                "    //     n_g = grain(st_0, u_scale * u_scaleG, u_seed + 2.0);\n" +
                "    //     n_b = grain(st_0, u_scale * u_scaleB, u_seed + 4.0);\n" +
                "    // }\n" +
                "\n" +
                "    // n_r = colorAdjust(n_r, u_Brightness, u_Contrast);\n" +
                "    // n_g = colorAdjust(n_g, u_Brightness, u_Contrast);\n" +
                "    // n_b = colorAdjust(n_b, u_Brightness, u_Contrast);\n" +
                "\n" +
                "    // if (blendMode == 1 || blendMode == 2)\n" +
                "    // {\n" +
                "    //     n_r = (n_r-0.5)*2.0;\n" +
                "    //     n_g = (n_g-0.5)*2.0;\n" +
                "    //     n_b = (n_b-0.5)*2.0;\n" +
                "    // }\n" +
                "    // else if (blendMode == 0)\n" +
                "    // {\n" +
                "    //     n_r = abs(n_r - 0.5) * 2.0;\n" +
                "    //     n_g = abs(n_g - 0.5) * 2.0;\n" +
                "    //     n_b = abs(n_b - 0.5) * 2.0;\n" +
                "    // }\n" +
                "    // vec3 noiseColor = vec3(n_r, n_g, n_b);\n" +
                "    // noiseColor.rgb = saturation(vec4(noiseColor, 1.0), u_Saturation).rgb;\n" +
                "    vec2 noiseTexUV = vTextureCoord;\n" +
                "    if (iResolution.x<iResolution.y){\n" +
                "        noiseTexUV.x*=iResolution.x/iResolution.y;\n" +
                "    }\n" +
                "    else\n" +
                "    {\n" +
                "        noiseTexUV.y*=iResolution.y/iResolution.x;\n" +
                "    }\n" +
                "    vec3 noiseColor = texture2D(sTexture2, vec2(noiseTexUV.x + noiseSeed,noiseTexUV.y)).rgb;\n" +
                "\n" +
                "    vec4 inputColor = texture2D(inputImageTexture, vTextureCoord);\n" +
                "\n" +
                "    vec4 fgColor;\n" +
                "    if (blendMode == 1) fgColor = vec4(BlendAdd(inputColor.rgb, noiseColor.rgb), inputColor.a);\n" +
                "    else if (blendMode == 2) fgColor = vec4(BlendMultiply(inputColor.rgb, noiseColor.rgb), inputColor.a);\n" +
                "    else if (blendMode == 3) fgColor = vec4(BlendOverlay(inputColor.rgb, noiseColor.rgb), inputColor.a);\n" +
                "    else if (blendMode == 4)\n" +
                "    {\n" +
                "        vec3 darkNoise = BlendColorBurn(noiseColor.rgb, vec3(0.5));\n" +
                "        vec3 noiseBlendCol = BlendOverlay(inputColor.rgb, noiseColor.rgb);\n" +
                "        float gray = dot(inputColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "        noiseBlendCol = mix(noiseBlendCol, BlendScreen(noiseBlendCol, darkNoise), 0.5 * smoothstep(150. / 255., 130. / 255., gray));\n" +
                "        fgColor = vec4(noiseBlendCol, inputColor.a);\n" +
                "    }\n" +
                "    else if (blendMode == 5) fgColor = vec4(BlendDifference(inputColor.rgb, noiseColor.rgb), inputColor.a);\n" +
                "    else fgColor = vec4(BlendScreen(inputColor.rgb, noiseColor.rgb), inputColor.a);\n" +
                "    // gl_FragColor = fgColor; return;\n" +
                "\n" +
                "    if (blendMode == 2)\n" +
                "    {\n" +
                "        fgColor.r = inputColor.r + fgColor.r * intensity * colorIntensity;//u_intensityR;\n" +
                "        fgColor.g = inputColor.g + fgColor.g * intensity * colorIntensity;//u_intensityG;\n" +
                "        fgColor.b = inputColor.b + fgColor.b * intensity * colorIntensity;//u_intensityB;\n" +
                "    }\n" +
                "    else\n" +
                "    {\n" +
                "        fgColor.r = mix(inputColor.r, fgColor.r, intensity * colorIntensity);//u_intensityR);\n" +
                "        fgColor.g = mix(inputColor.g, fgColor.g, intensity * colorIntensity);//u_intensityG);\n" +
                "        fgColor.b = mix(inputColor.b, fgColor.b, intensity * colorIntensity);//u_intensityB);\n" +
                "    }\n" +
                "\n" +
                "    float aspectRatio = iResolution.y / iResolution.x;\n" +
                "    float borderWidth = u_borderWidth / iResolution.y;\n" +
                "    float outerMask = roundedRectMask(\n" +
                "    vTextureCoord, noiseCenter,\n" +
                "    noiseRange,\n" +
                "    min(min(\n" +
                "    u_radius,\n" +
                "    noiseRange.x / aspectRatio / 4.0),\n" +
                "    noiseRange.y / 4.0),\n" +
                "    aspectRatio, u_smoothing\n" +
                "    );\n" +
                "    float innerMask = roundedRectMask(\n" +
                "    vTextureCoord, noiseCenter,\n" +
                "    noiseRange - borderWidth * vec2(aspectRatio, 1.0),\n" +
                "    min(min(max(0.0, u_radius - borderWidth / 4.0), (noiseRange.x / aspectRatio - borderWidth) / 4.0), (noiseRange.y - borderWidth) / 4.0),\n" +
                "    aspectRatio, u_smoothing\n" +
                "    );\n" +
                "    float borderMask = outerMask - innerMask;\n" +
                "\n" +
                "    vec4 finalColor = inputColor;\n" +
                "    if (borderMask > 0.0)\n" +
                "    {\n" +
                "        finalColor = vec4(borderMask * u_borderColor, 1.0);\n" +
                "    }\n" +
                "    if (innerMask > 0.0)\n" +
                "    {\n" +
                "        finalColor = innerMask * fgColor;\n" +
                "    }\n" +
                "\n" +
                "    vec4 maskColor = texture2D(inputImageTexture3, vTextureCoord);\n" +
                "    float black = 45. / 255.;\n" +
                "    float smoothBlack = 152. / 255.;\n" +
                "    float white = 198. / 255.;\n" +
                "    float smoothWhite = 72. / 255.;\n" +
                "    float grey = maskColor.r;\n" +
                "    maskColor *= smoothstep(-smoothBlack, 0., grey - black);\n" +
                "    maskColor *= smoothstep(-smoothWhite, 0., white - grey);\n" +
                "    finalColor = mix(inputColor, finalColor, maskColor.a);\n" +
                "    gl_FragColor = finalColor;\n" +
                "    // gl_FragColor =texture2D(inputImageTexture, textureCoordinate);\n" +
                "    // gl_FragColor = vec4(noiseColor, 1.0);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "   "
    }
}
