/*
 * Blurs the camera frame along the vertical axis on the GPU, using an OpenGL ES fragment shader
 * handed to BaseFilter. onCreate looks up the shader's uniform locations for the linked program.
 * onPreDraw then copies the current Kotlin fields into those uniforms before each draw, so a
 * change to blur_intensity, x or y shows on the next frame.
 */
package com.otaliastudios.cameraview.filters

import android.graphics.Bitmap
import android.opengl.GLES20

import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

class HighLightBlurFilter : BaseFilter(), OneParameterFilter {
    /**
     * Each location stays -1 until onCreate runs; GL silently ignores a glUniform call made with
     * location -1, so uploads before then have no effect.
     */
    private var highlight_intensityLocation = -1

    private var resolutionLocation = -1
    private var blendModeLocation = -1
    private var blur_intensityLocation = -1
    private var u_ExpandFlagLocation = -1
    lateinit var bitmap: Bitmap
    var highlight_intensity = 10.0f
    var blendMode = 22
    var u_x = 1.0f
    var u_y = 1.0f

    //模糊程度
    var blur_intensity = 10.0f

    //图片尺寸
    var x = 1296.0f
    /**
     * x and y are sent as iResolution, and the shader divides blur_intensity by y, so taps sit
     * blur_intensity pixels apart: with the defaults, 10 / 1716 ≈ 0.0058 in texture coordinates.
     */
    var y = 1716.0f

    fun getintensity(): Float {
        return highlight_intensity
    }

    // The parameter is read-only for this filter; setting it has no effect.
    override fun setParameter1(value: Float) {}

    /**
     * Reports highlight_intensity, the value onPreDraw uploads into the shader's
     * highlight_intensity uniform.
     */
    override fun getParameter1(): Float {
        return getintensity()
    }

    /**
     * Locations belong to this programHandle, so they are queried once here for every later
     * onPreDraw to use.
     */
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        highlight_intensityLocation =
            GLES20.glGetUniformLocation(programHandle, "highlight_intensity")
        blur_intensityLocation = GLES20.glGetUniformLocation(programHandle, "blur_intensity")
        blendModeLocation = GLES20.glGetUniformLocation(programHandle, "blendMode")
        resolutionLocation = GLES20.glGetUniformLocation(programHandle,
            "iResolution")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resetting to -1 turns later uploads of highlight_intensity into GL no-ops until onCreate
        // queries a new program.
        highlight_intensityLocation = -1
    }

    /**
     * Field values are read at each call, so the latest assignment before a frame is the one
     * drawn.
     */
    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(highlight_intensityLocation, highlight_intensity)
        GLES20.glUniform1f(blur_intensityLocation, blur_intensity)
        GLES20.glUniform2f(resolutionLocation, x, y)
        // Checks for a GL error left by the three uploads above; the string only labels the check.
        Egloo.checkGlError("glUniform1f")
    }

    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }

    companion object {

        /**
         * BlurV takes 11 taps from -5 to +5 steps of height = blur_intensity / iResolution.y,
         * weighted symmetrically by w1..w6. The weights sum to 2 × (w1 + … + w5) + w6 ≈ 0.93451,
         * which is wS, so dividing by wS makes them total 1 and keeps brightness unchanged. With
         * the defaults the taps reach ±50 pixels of a 1716-pixel-tall frame. The luminance value
         * does not feed gl_FragColor.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision lowp float;

#define w1 0.033159047
#define w2 0.054670025
#define w3 0.08065691
#define w4 0.10648267
#define w5 0.12579441
#define w6 0.13298076
#define wS 0.9345069
varying lowp vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
uniform lowp vec2 iResolution;
uniform lowp float highlight_intensity;
uniform lowp float blur_intensity;
uniform bool blur_vertical;
vec4 BlurH(sampler2D source, vec2 size, vec2 uv) {
    lowp vec4 A = vec4(0.0);
    lowp vec4 C = vec4(0.0);
    lowp float width = blur_intensity / size.x;
    A = texture2D(source, (uv + vec2(width * -5., 0.0))) * w1
    + texture2D(source, (uv + vec2(width * -4., 0.0))) * w2
    + texture2D(source, (uv + vec2(width * -3., 0.0))) * w3
    + texture2D(source, (uv + vec2(width * -2., 0.0))) * w4
    + texture2D(source, (uv + vec2(width * -1., 0.0))) * w5
    + texture2D(source, (uv)) * w6
    + texture2D(source, (uv + vec2(width * 1., 0.0))) * w5
    + texture2D(source, (uv + vec2(width * 2., 0.0))) * w4
    + texture2D(source, (uv + vec2(width * 3., 0.0))) * w3
    + texture2D(source, (uv + vec2(width * 4., 0.0))) * w2
    + texture2D(source, (uv + vec2(width * 5., 0.0))) * w1;
    A = A / wS;
    return A;
}

vec4 BlurV(samplerExternalOES source, vec2 size, vec2 uv) {
    lowp vec4 A = vec4(0.0);
    lowp vec4 C = vec4(0.0);
    lowp float height = blur_intensity / size.y;
    A = texture2D(source, (uv + vec2(0., height * -5.))) * w1
    + texture2D(source, (uv + vec2(0., height * -4.))) * w2
    + texture2D(source, (uv + vec2(0., height * -3.))) * w3
    + texture2D(source, (uv + vec2(0., height * -2.))) * w4
    + texture2D(source, (uv + vec2(0., height * -1.))) * w5
    + texture2D(source, (uv)) * w6
    + texture2D(source, (uv + vec2(0., height * 1.))) * w5
    + texture2D(source, (uv + vec2(0., height * 2.))) * w4
    + texture2D(source, (uv + vec2(0., height * 3.))) * w3
    + texture2D(source, (uv + vec2(0., height * 4.))) * w2
    + texture2D(source, (uv + vec2(0., height * 5.))) * w1;
    A = A / wS;
    return A;
}

void main() {
    lowp vec4 color = texture2D(sTexture, vTextureCoord);
    lowp float brightness = dot(color.rgb, vec3(0.2126, 0.7152, 0.0722));
//         gl_FragColor = color;
//    if (brightness > highlight_intensity) {
//        if (blur_vertical) {
            gl_FragColor = BlurV(sTexture, iResolution.xy, vTextureCoord);
//        } else {
//            gl_FragColor = BlurH(sTexture, iResolution.xy, vTextureCoord);
//        }
//    } else {
//        gl_FragColor = color;
//    }
}
   """
    }
}
