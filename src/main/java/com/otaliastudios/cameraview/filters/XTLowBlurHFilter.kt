/*
 * A camera filter whose fragment shader pixelates the external camera texture by sampling each
 * fragment at its coordinate snapped down to a grid of maxRadius cells per axis. onCreate looks up
 * the uniform locations once the program exists. onPreDraw then uploads maxRadius, horizontal,
 * edgeMode and the x/y resolution before every draw, so it depends on onCreate having run first.
 */
package com.otaliastudios.cameraview.filters

import android.graphics.Bitmap
import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class XTLowBlurHFilter : BaseFilter(), OneParameterFilter {

    /**
     * Each location stays -1 until onCreate, and OpenGL silently ignores glUniform calls made with
     * location -1, so drawing before onCreate uploads nothing rather than failing.
     */
    private var maxRadiusLocation = -1
    private var edgeModeLocation = -1
    private var iResolutionLocation = -1
    private var horizontalLocation = -1

    companion object {
        /**
         * Held in the companion, so one Bitmap is shared by all instances and setTexture2 on any
         * of them replaces it; reading it before the first assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var bitmap: Bitmap
        /**
         * Here main reads only sTexture, vTextureCoord and maxRadius; floor(c * maxRadius) /
         * maxRadius rounds each coordinate down to a multiple of 1 / maxRadius.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision highp float;
uniform samplerExternalOES sTexture;
uniform vec2 iResolution;
//uniform vec3 colorRadius;
//uniform vec3 colorSigma;
uniform float maxRadius;
uniform int edgeMode;
uniform int horizontal;
varying highp vec2 vTextureCoord;

vec2 vec4ToVec2(vec4 val)
{
    float a = val.x + val.y / 255.0;
    float b = val.z + val.w / 255.0;
    return vec2(a, b);
}

vec4 vec2ToVec4(vec2 val)
{
    float a = floor(val.x * 255.0) / 255.0;
    float b = fract(val.x * 255.0);
    float c = floor(val.y * 255.0) / 255.0;
    float d = fract(val.y * 255.0);
    return vec4(a, b, c, d);
}

vec2 getS(float a, float b)
{
    vec2 s = vec2(1.0);
    if (edgeMode == 0)
    {
        s.x = step(0.0, a) * step(a, 1.0);
        s.y = step(0.0, b) * step(b, 1.0);
    }
    return s;
}

vec4 neighborColor(float i)
{
    vec2 unit = 1.0 / iResolution.xy;
    if (horizontal == 1) {
        vec2 uv1 = vTextureCoord + unit * vec2(i, 0.);
        vec2 uv2 = vTextureCoord - unit * vec2(i, 0.);
        vec2 s = getS(uv1.x, uv2.x);
        return texture2D(sTexture, uv1) * s.x + texture2D(sTexture, uv2) * s.y;
    } else {
        vec2 uv1 = vTextureCoord + unit * vec2(0., i);
        vec2 uv2 = vTextureCoord - unit * vec2(0., i);
        vec2 s = getS(uv1.y, uv2.y);
        return vec4(vec4ToVec2(texture2D(sTexture, uv1)), 0.0, 0.0) * s.x
        + vec4(vec4ToVec2(texture2D(sTexture, uv2)), 0.0, 0.0) * s.y;
    }
}

float Gaussian(float x, float sigmaSquare)
{
    return exp(-(x * x) / sigmaSquare);
}

#define ITERATIONS 1024.0
vec4 blurColor(vec4 color)
{
    float widthX = 1.0;
    float widthY = 1.0;
    float widthRed = 1.0;
    float widthGreen = 1.2;
    float widthBlue = 1.4;
    float width = 360.0;
    float glowWidth = 0.1;

    vec3 colorRadius;
    if (horizontal == 1) {
        //水平
        colorRadius = vec3(
            glowWidth * width * widthX * widthRed,
            glowWidth * width * widthX * widthGreen,
            glowWidth * width * widthX * widthBlue
        );
    } else {
        //垂直
        colorRadius = vec3(
            glowWidth * width * widthY * widthRed,
            glowWidth * width * widthY * widthGreen,
            glowWidth * width * widthY * widthBlue
        );
    }
    vec3 colorSigma = vec3(colorRadius.x,colorRadius.y,colorRadius.z) ;
    colorSigma /= 2.4;
    colorSigma = pow(colorSigma, vec3(2.0, 2.0, 2.0)) * 2.0;

    vec4 weight = vec4(1.0);
    vec4 w = vec4(0.0);
    bool loopFlag = true;
    float maxR = max(max(colorRadius.r, colorRadius.g), colorRadius.b);
    float stepI = max(1.0, maxR / maxRadius);
    float i = 1.0;
    for (float j = 1.0; j <= ITERATIONS; j += 1.0)
    {
        if (i > ITERATIONS) break;
        loopFlag = i <= colorRadius.r || i <= colorRadius.g || i <= colorRadius.b;
        if (i > maxRadius*stepI || !loopFlag)
        {
            break;
        }
        w.r = step(i, colorRadius.r) * Gaussian(float(i), colorSigma.r);
        w.g = step(i, colorRadius.g) * Gaussian(float(i), colorSigma.g);
        w.b = step(i, colorRadius.b) * Gaussian(float(i), colorSigma.b);
        color += neighborColor(i) * w;
        weight += w * 2.;

        i += stepI;
    }
    color /= weight;
    return color;
}

void main()
{
//    vec4 curColor;
//    if (horizontal == 1) {
//        curColor = texture2D(sTexture, vTextureCoord);
//    } else {
//        curColor = vec4(0.0);
//        curColor.rg = vec4ToVec2(texture2D(sTexture, vTextureCoord));
//    }
//    gl_FragColor = vec2ToVec4(blurColor(curColor).rg);

  vec2 pixelatedTexCoord = vec2(floor(vTextureCoord.x * maxRadius) / maxRadius, floor(vTextureCoord.y * maxRadius) / maxRadius);
    gl_FragColor = texture2D(sTexture, pixelatedTexCoord);
}

   """
    }

     /**
      * Cell count per axis for the pixelation, also returned by getParameter1. At the default 1.4,
      * x = 0.8 gives floor(1.12) / 1.4 ≈ 0.714 and x = 0.5 gives floor(0.7) / 1.4 = 0, so the
      * image collapses into two bands per axis. Any value in (0, 1] leaves a single cell sampled
      * at 0.
      */
     var maxRadius: Float = 1.4f
         get() = field
     /**
      * Sent as an int uniform; the shader compares it with 1, so any other value selects the
      * vertical path.
      */
     var horizontal : Int = 1


    public var u_x:Float = 0f

    public var u_y:Float = 1f

    public fun setTexture2(bitmap:Bitmap){
        XTLowBlurHFilter.bitmap = bitmap
    }

    var edgeMode:Int = 0

    public var texScale:Float = 1.0f
    /**
     * x and y are uploaded together as iResolution, which makes the shader's per-step offset 1/x
     * by 1/y of texture space.
     */
    public var x:Float = 360f
    public var y:Float = 360f

    fun getintensity() = maxRadius

    override fun getParameter1() = getintensity()

    override fun setParameter1(value: Float) {
    }

    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        // A lookup by name returns -1 for any name that is not an active uniform of the linked
        // program, and none of these results is checked.
        maxRadiusLocation= GLES20.glGetUniformLocation(programHandle, "maxRadius")
        edgeModeLocation= GLES20.glGetUniformLocation(programHandle, "edgeMode")
        horizontalLocation= GLES20.glGetUniformLocation(programHandle, "horizontal")
        iResolutionLocation= GLES20.glGetUniformLocation(programHandle, "iResolution")
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        // The glUniform calls below target whichever program is in use, so they must run while
        // this filter's program is bound.
        super.onPreDraw(timestampUs, transformMatrix)
        // Set up the GL state
        GLES20.glUniform1f(maxRadiusLocation, maxRadius)
        GLES20.glUniform1i(horizontalLocation,horizontal)
        GLES20.glUniform1i(edgeModeLocation,edgeMode)
        GLES20.glUniform2f(iResolutionLocation,x,y)
        // A single check covers all four uploads, so a failure in any of them is reported under
        // the glUniform1f label.
        Egloo.checkGlError("glUniform1f")
    }

    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }
}
