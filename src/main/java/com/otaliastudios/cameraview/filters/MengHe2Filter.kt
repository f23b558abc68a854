/*
 * Applies a blur-and-lighten effect to an external texture on the GPU. A GLSL fragment shader
 * blurs the texture along one diagonal, keeps only the blurred blue channel, lightens the original
 * pixel with it and mixes the result back in by opacity. The Kotlin class holds the tuning values
 * as plain fields, looks up uniform locations once per program in onCreate, and uploads the values
 * in onPreDraw before each draw, so a field change shows on the next frame. onCreate has to run
 * before onPreDraw, because the locations stay -1 until then.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo

/**
 * Each public field is tied to one shader uniform by the name string used in onCreate. If a
 * uniform is renamed in FRAGMENT_SHADER but its lookup string is not, the location stays -1, and
 * GL silently ignores a glUniform call with location -1.
 */
class MengHe2Filter : BaseFilter(), OneParameterFilter {
    var highlights = 0f
    /**
     * -0.0f is negative zero, which compares equal to 0f, so shadows and exposure start at zero
     * just like highlights.
     */
    var shadows = -0.0f
    var exposure = -0.0f
    /**
     * Every location starts at -1, the value glGetUniformLocation returns for a name it cannot
     * find, and keeps it until onCreate replaces it.
     */
    private var highlightsLocation = -1
    private var shadowsLocation = -1
    private var exposureLocation = -1

    private var opacityLocation: Int = -1
    private var intensityLocation = -1
    private var resolutionLocation = -1
    private var blurRadiusLocation = -1
    private var u_RangeLocation = -1
    private var blendModeLocation = -1
    private var orderLocation = -1
    var intensity = 2f
    /**
     * The shader takes 2 * blurRadius + 1 samples, so the default 8 gives 17 taps with a Gaussian
     * sigma of (8 + 1) / 2 = 4.5. A radius of 0 samples only the centre texel, so the blurred
     * value equals the original. A negative radius makes the sample loop run zero times and leaves
     * the weight sum at 0.
     */
    var blurRadius: Int = 8
    var blendMode: Int = 0
    var order: Int = 0
    var x: Float = 1296f
    var y: Float = 1716f
    var u_x: Float = 0f
    var u_y: Float = 0.3f

    /**
     * Mixes the lightened colour with the original. At 0 the pixel stays original, at 1 it is
     * fully lightened, and the default 2 extrapolates past the lightened value. For example, blue
     * 0.4 lightened to 0.6 comes out as 2 * 0.6 - 0.4 = 0.8.
     */
    var opacity: Float = 2.0f


    /**
     * Writes the same backing field as the intensity property. Its lowercase name keeps it apart
     * from the setIntensity accessor that the property generates on the JVM.
     */
    fun setintensity(intensity: Float) {
        this.intensity = intensity;
    }

    /**
     * Returns the intensity field, the same value the property getter gives.
     */
    fun getintensity(): Float {
        return intensity;
    }

    /**
     * opacity is the one value exposed through the single-parameter filter interface;
     * getParameter1 reads back the same field.
     */
    override fun setParameter1(value: Float) {
        opacity = value
    }

    override fun getParameter1(): Float = opacity

    /**
     * Runs with the newly linked program. Each lookup resolves a uniform by the exact name it has
     * in FRAGMENT_SHADER, and the results are cached in fields so the per-frame uploads skip the
     * string lookups.
     */
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
        highlightsLocation = GLES20.glGetUniformLocation(programHandle, "highlights")
        exposureLocation = GLES20.glGetUniformLocation(programHandle, "exposure")
        shadowsLocation = GLES20.glGetUniformLocation(programHandle, "shadows")

        intensityLocation = GLES20.glGetUniformLocation(programHandle, "intensity")
        blurRadiusLocation = GLES20.glGetUniformLocation(programHandle, "blurRadius")

        // iResolution and u_Range are vec2 uniforms, filled from the x/y and u_x/u_y pairs in
        // onPreDraw.
        resolutionLocation = GLES20.glGetUniformLocation(programHandle, "iResolution")
        u_RangeLocation = GLES20.glGetUniformLocation(programHandle, "u_Range")
        opacityLocation = GLES20.glGetUniformLocation(programHandle, "opacity")
        blendModeLocation = GLES20.glGetUniformLocation(programHandle, "blendMode")
        orderLocation = GLES20.glGetUniformLocation(programHandle, "order")
    }

    override fun onDestroy() {
        // Only the base cleanup runs here. The cached locations keep their old values until the
        // next onCreate overwrites them.
        super.onDestroy()
    }

    /**
     * glUniform writes into whichever program is current. These uploads therefore rely on this
     * filter's program being in use when onPreDraw runs, and on onCreate having filled the
     * locations first.
     */
    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(highlightsLocation, highlights)
        GLES20.glUniform1f(shadowsLocation, shadows)
        GLES20.glUniform1f(exposureLocation, exposure)
        GLES20.glUniform1f(intensityLocation, intensity)
        // blurRadius, order and blendMode are int uniforms, and GL requires glUniform1i for them.
        // Uploading one with glUniform1f raises GL_INVALID_OPERATION.
        GLES20.glUniform1i(blurRadiusLocation, blurRadius)
        GLES20.glUniform1i(orderLocation, order)
        GLES20.glUniform1i(blendModeLocation, blendMode)
        // Each vec2 uniform gets its two floats in one glUniform2f call, in x-then-y order.
        GLES20.glUniform2f(resolutionLocation, x, y)
        GLES20.glUniform2f(u_RangeLocation, u_x, u_y)
        // The shader declares opacity as lowp. GLSL ES only guarantees lowp floats a range of
        // about -2 to 2, so the default of 2.0 sits at that edge.
        GLES20.glUniform1f(opacityLocation, opacity)


        // The GL error flag is checked once after all the uploads, so a failure is reported under
        // the label glUniform1f no matter which upload raised it.
        Egloo.checkGlError("glUniform1f")
    }

    /**
     * The base filter compiles this source as the fragment stage. Its samplerExternalOES input
     * means the source texture has to be an external OES texture.
     */
    override fun getFragmentShader(): String {
        return FRAGMENT_SHADER
    }


    companion object {
        /**
         * For each pixel, main samples 2 * blurRadius + 1 texels on the diagonal through it,
         * stepping (1/720, 1/1080) per tap. Each tap gets the weight exp(-d²/(2σ²))/σ, where d is
         * its distance from the centre tap and σ = (blurRadius + 1) / 2. The sum is then divided
         * by the total weight. Red and green are zeroed, and alpha comes from the last tap.
         * blendLighten takes the per-channel maximum with the original colour, so red and green
         * stay original, only blue can rise, and the output alpha is 1.0. With radius 8, the
         * outermost taps weigh exp(-64/40.5) ≈ 0.21 of the centre tap.
         */
        private const val FRAGMENT_SHADER =
                """
#extension GL_OES_EGL_image_external: require
precision highp float;
uniform samplerExternalOES sTexture;
varying vec2 vTextureCoord;

uniform lowp float opacity;

//模糊半径，越大模糊颗粒度越精细，0-10，推荐8
uniform int blurRadius;
const float uWidthOffset = 1.0 / 720.0;
const float uHeightOffset = 1.0 / 1080.0;

float getGaussWeight(float currentPos, float sigma)
{
return 1.0 / sigma * exp(- (currentPos * currentPos) / (2.0 * sigma * sigma));
}


uniform int blendMode;
// normal
vec3 blendNormal(vec3 base, vec3 blend) {
return blend;
}

vec3 blendNormal(vec3 base, vec3 blend, float opacity) {
return (blendNormal(base, blend) * opacity + blend * (1.0 - opacity));
}

// add
float blendAdd(float base, float blend) {
return min(base + blend, 1.0);
}

vec3 blendAdd(vec3 base, vec3 blend) {
return min(base + blend, vec3(1.0));
}

// average
vec3 blendAverage(vec3 base, vec3 blend) {
return (base + blend) / 2.0;
}

// color burn
float blendColorBurn(float base, float blend) {
return (blend == 0.0) ? blend: max((1.0 - ((1.0 - base)/ blend)), 0.0);
}

vec3 blendColorBurn(vec3 base, vec3 blend) {
return vec3(blendColorBurn(base.r, blend.r), blendColorBurn(base.g,blend.g), blendColorBurn(base.b, blend.b));
}

//color dodge
float blendColorDodge(float base, float blend) {
return (blend == 1.0) ? blend: min(base / (1.0 - blend), 1.0);
}

vec3 blendColorDodge(vec3 base, vec3 blend) {
return vec3(blendColorDodge(base.r, blend.r), blendColorDodge(base.g,blend.g), blendColorDodge(base.b, blend.b));
}

// darken
float blendDarken(float base, float blend) {
return min(blend, base);
}

vec3 blendDarken(vec3 base, vec3 blend) {
return vec3(blendDarken(base.r, blend.r), blendDarken(base.g,blend.g), blendDarken(base.b, blend.b));
}

// difference
vec3 blendDifference(vec3 base, vec3 blend) {
return abs(base - blend);
}

// exclusion
vec3 blendExclusion(vec3 base, vec3 blend) {
return base + blend - 2.0 * base * blend;
}

// reflect
float blendReflect(float base, float blend) {
return (blend == 1.0) ? blend: min(base * base / (1.0 - blend), 1.0);
}

vec3 blendReflect(vec3 base, vec3 blend) {
return vec3(blendReflect(base.r, blend.r), blendReflect(base.g,blend.g), blendReflect(base.b, blend.b));
}

// glow
vec3 blendGlow(vec3 base, vec3 blend) {
return blendReflect(blend, base);
}

// hard light
float blendHardLight(float base, float blend) {
return blend < 0.5 ? (2.0 * base *blend): (1.0 - 2.0 * (1.0- base) * (1.0 - blend));
}

vec3 blendHardLight(vec3 base, vec3 blend) {
return vec3(blendHardLight(base.r, blend.r), blendHardLight(base.g,blend.g), blendHardLight(base.b, blend.b));
}

// hard mix
float blendHardMix(float base, float blend) {
if (blend < 0.5) {
float vividLight = blendColorBurn(base, (2.0 *blend));
return (vividLight < 0.5) ? 0.0: 1.0;
} else {
float vividLight = blendColorDodge(base, (2.0 *(blend - 0.5)));
return (vividLight < 0.5) ? 0.0: 1.0;
}
}

vec3 blendHardMix(vec3 base, vec3 blend) {
return vec3(blendHardMix(base.r, blend.r), blendHardMix(base.g,blend.g), blendHardMix(base.b, blend.b));
}

// lighten
float blendLighten(float base, float blend) {
return max(blend, base);
}

vec3 blendLighten(vec3 base, vec3 blend) {
return vec3(blendLighten(base.r, blend.r), blendLighten(base.g,blend.g), blendLighten(base.b, blend.b));
}

// linear burn
float blendLinearBurn(float base, float blend) {
return max(base + blend - 1.0, 0.0);
}

vec3 blendLinearBurn(vec3 base, vec3 blend) {
return max(base + blend - vec3(1.0), vec3(0.0));
}

// linear dodge
float blendLinearDodge(float base, float blend) {
return min(base + blend, 1.0);
}

vec3 blendLinearDodge(vec3 base, vec3 blend) {
return min(base + blend, vec3(1.0));
}

// linear light
float blendLinearLight(float base, float blend) {
return blend < 0.5 ? blendLinearBurn(base, (2.0 * blend)): blendLinearDodge(base,(2.0 * (blend - 0.5)));
}

vec3 blendLinearLight(vec3 base, vec3 blend) {
return vec3(blendLinearLight(base.r, blend.r), blendLinearLight(base.g,blend.g), blendLinearLight(base.b, blend.b));
}

// multiply
vec3 blendMultiply(vec3 base, vec3 blend) {
return base * blend;
}

// negation
vec3 blendNegation(vec3 base, vec3 blend) {
return vec3(1.0) - abs(vec3(1.0) - base - blend);
}

// overlay
float blendOverlay(float base, float blend) {
return base < 0.5 ? (2.0 * base *blend): (1.0 - 2.0 * (1.0- base) * (1.0 - blend));
}

vec3 blendOverlay(vec3 base, vec3 blend) {
return vec3(blendOverlay(base.r, blend.r), blendOverlay(base.g,blend.g), blendOverlay(base.b, blend.b));
}

// phoenix
vec3 blendPhoenix(vec3 base, vec3 blend) {
return min(base, blend) - max(base, blend) + vec3(1.0);
}

// pin light
float blendPinLight(float base, float blend) {
return (blend < 0.5) ? blendDarken(base, (2.0 * blend)): blendLighten(base, (2.0 * (blend - 0.5)));
}

vec3 blendPinLight(vec3 base, vec3 blend) {
return vec3(blendPinLight(base.r, blend.r), blendPinLight(base.g,blend.g), blendPinLight(base.b, blend.b));
}


// screen
float blendScreen(float base, float blend) {
return 1.0 - ((1.0 - base) *(1.0 - blend));
}

vec3 blendScreen(vec3 base, vec3 blend) {
return vec3(blendScreen(base.r, blend.r), blendScreen(base.g,blend.g), blendScreen(base.b, blend.b));
}

// soft light
float blendSoftLight(float base, float blend) {
//    return (2.0*base*blend+base*base*(1.0-2.0*blend));
//return (sqrt(base)*(2.0*blend-1.0)+2.0*base*(1.0-blend));
return (blend < 0.5) ? (2.0 *base * blend + base * base * (1.0- 2.0 * blend)): (sqrt(base) * (2.0 * blend - 1.0)+ 2.0 * base * (1.0 - blend));
}

vec3 blendSoftLight(vec3 base, vec3 blend) {
return vec3(blendSoftLight(base.r, blend.r), blendSoftLight(base.g,blend.g), blendSoftLight(base.b, blend.b));
}

// substract
float blendSubstract(float base, float blend) {
return max(base + blend - 1.0, 0.0);
}

vec3 blendSubstract(vec3 base, vec3 blend) {
return max(base + blend - vec3(1.0), vec3(0.0));
}

// vivid light
float blendVividLight(float base, float blend) {
return (blend < 0.5) ? blendColorBurn(base, (2.0 * blend)): blendColorDodge(base, (2.0 * (blend - 0.5)));
}

vec3 blendVividLight(vec3 base, vec3 blend) {
return vec3(blendVividLight(base.r, blend.r), blendVividLight(base.g,blend.g), blendVividLight(base.b, blend.b));
}

// snow color
vec3 RGBToHSL(vec3 color){
vec3 hsl;
float fmin = min(min(color.r, color.g), color.b);
float fmax = max(max(color.r, color.g), color.b);
float delta = fmax - fmin;

hsl.z = (fmax + fmin) / 2.0;

if (delta == 0.0)
{
hsl.x = 0.0;
hsl.y = 0.0;
}
else
{
if (hsl.z < 0.5)
hsl.y = delta / (fmax + fmin);
else
hsl.y = delta / (2.0 - fmax - fmin);

float deltaR = (((fmax - color.r) / 6.0) + (delta / 2.0)) / delta;
float deltaG = (((fmax - color.g) / 6.0) + (delta / 2.0)) / delta;
float deltaB = (((fmax - color.b) / 6.0) + (delta / 2.0)) / delta;

if (color.r == fmax)
hsl.x = deltaB - deltaG;
else if (color.g == fmax)
hsl.x = (1.0 / 3.0) + deltaR - deltaB;
else if (color.b == fmax)
hsl.x = (2.0 / 3.0) + deltaG - deltaR;

if (hsl.x < 0.0)
hsl.x += 1.0;
else if (hsl.x > 1.0)
hsl.x -= 1.0;
}

return hsl;
}

float HueToRGB(float f1, float f2, float hue){
if (hue < 0.0)
hue += 1.0;
else if (hue > 1.0)
hue -= 1.0;
float res;
if ((6.0 * hue) < 1.0)
res = f1 + (f2 - f1) * 6.0 * hue;
else if ((2.0 * hue) < 1.0)
res = f2;
else if ((3.0 * hue) < 2.0)
res = f1 + (f2 - f1) * ((2.0 / 3.0) - hue) * 6.0;
else
res = f1;
return res;
}

vec3 HSLToRGB(vec3 hsl){
vec3 rgb;

if (hsl.y == 0.0)
rgb = vec3(hsl.z);
else
{
float f2;

if (hsl.z < 0.5)
f2 = hsl.z * (1.0 + hsl.y);
else
f2 = (hsl.z + hsl.y) - (hsl.y * hsl.z);

float f1 = 2.0 * hsl.z - f2;

rgb.r = HueToRGB(f1, f2, hsl.x + (1.0 / 3.0));
rgb.g = HueToRGB(f1, f2, hsl.x);
rgb.b = HueToRGB(f1, f2, hsl.x - (1.0 / 3.0));
}

return rgb;
}

vec3 blendSnowColor(vec3 blend, vec3 bgColor) {
vec3 blendHSL = RGBToHSL(blend);
vec3 hsl = RGBToHSL(bgColor);
return HSLToRGB(vec3(blendHSL.r, blendHSL.g, hsl.b));
}

// snow hue
vec3 blendSnowHue(vec3 blend, vec3 bgColor) {
vec3 baseHSL = RGBToHSL(bgColor.rgb);
return HSLToRGB(vec3(RGBToHSL(blend.rgb).r, baseHSL.g, baseHSL.b));
}

vec3 blendFunc(vec3 base, vec3 blend, float opacity, int blendMode) {
if (blendMode == 0)
return (blendNormal(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 1)
return (blendAdd(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 2)
return (blendAverage(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 3)
return (blendColorBurn(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 4)
return (blendColorDodge(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 5)
return (blendDarken(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 6)
return (blendDifference(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 7)
return (blendExclusion(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 8)
return (blendGlow(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 9)
return (blendHardLight(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 10)
return (blendHardMix(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 11)
return (blendLighten(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 12)
return (blendLinearBurn(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 13)
return (blendLinearDodge(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 14)
return (blendLinearLight(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 15)
return (blendMultiply(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 16)
return (blendNegation(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 17)
return (blendOverlay(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 18)
return (blendPhoenix(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 19)
return (blendPinLight(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 20)
return (blendReflect(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 21)
return (blendScreen(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 22)
return (blendSoftLight(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 23)
return (blendSubstract(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 24)
return (blendVividLight(base, blend) * opacity + base * (1.0 - opacity));
else if (blendMode == 25)
return blendSnowColor(blend, blend);
else if (blendMode == 26)
return blendSnowHue(blend, blend);
else
return base;
}


void main() {
    vec2 uv = vTextureCoord.xy;
    vec4 originColor = texture2D(sTexture, uv);

    int diameter = 2 * blurRadius + 1;
    vec4 sampleTex = vec4(0, 0, 0, 0);
    vec3 col = vec3(0, 0, 0);
    float weightSum = 0.0;
    for (int i = 0; i < diameter; i++) {
        vec2 offset = vec2(float(i - blurRadius) * uWidthOffset, float(i - blurRadius) * uHeightOffset);
        sampleTex = vec4(texture2D(sTexture, vTextureCoord.st + offset));
        float index = float(i);
        float gaussWeight = getGaussWeight(index - float(diameter - 1) / 2.0, (float(diameter - 1) / 2.0 + 1.0) / 2.0);
        col += sampleTex.rgb * gaussWeight;
        weightSum += gaussWeight;
    }
    vec4 mohu = vec4(col / weightSum, sampleTex.a);
    mohu.r = 0.0;
    mohu.g = 0.0;
    vec4 res = vec4(0.0, 0.0, 0.0, 1.0);
    res.rgb = blendLighten(mohu.rgb, originColor.rgb) * opacity + originColor.rgb * (1.0- opacity);
        
    gl_FragColor = res;
}
"""
    }

}
