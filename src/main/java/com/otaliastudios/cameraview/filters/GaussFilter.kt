/*
 * Generates GLSL ES shader source for a one-dimensional Gaussian blur of an external OES texture
 * and runs it as a CameraView filter. Companion helpers turn a blur radius into a sigma, a
 * sampling radius and normalized weights. They then emit either one fetch per tap or merged
 * fetches at weighted offsets, capped at seven pairs per side, with any further pairs computed in
 * the fragment shader. The resulting vertex and fragment strings live in companion variables
 * shared by every instance: setPixelRadius rebuilds them, and getVertexShader/getFragmentShader
 * return whatever is current. Per instance, onCreate looks up uniform locations and onPreDraw
 * uploads the fields to them every frame.
 */
package com.otaliastudios.cameraview.filters

import android.opengl.GLES20
import android.util.Log
import com.otaliastudios.cameraview.filter.BaseFilter
import com.otaliastudios.cameraview.filter.OneParameterFilter
import com.otaliastudios.opengl.core.Egloo
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

class GaussFilter : BaseFilter(), OneParameterFilter {
    companion object{
        /**
         * Splits a requested radius into a sigma and a downsampling factor. A radius above the
         * limit is capped to the limit, and the excess becomes a ratio, e.g. (50, 8) gives (8,
         * 6.25). (5, 8) gives (5, 0), where 0 means no downsampling.
         */
        fun sigmaAndDownsamplingForBlurRadius(
            blurRadius: Float,
            limitBlurRadius: Float,
            disbaleDownsampling: Boolean = false
        ): Pair<Float, Float> {
            val sigma: Float
            val downsamplingFactor: Float
            if (blurRadius > limitBlurRadius && !disbaleDownsampling) {
                sigma = limitBlurRadius
                downsamplingFactor = blurRadius / limitBlurRadius
            } else {
                sigma = blurRadius
                downsamplingFactor = 0f
            }
            return sigma to downsamplingFactor
        }

        /**
         * Solves the normal density for the distance at which the weight drops to 1/256, giving
         * sqrt(-2σ² ln(w·sqrt(2πσ²))). Any sigma below 1 gives 0. Sigma 6.25 gives about 14.77,
         * floored to 14, and sigma 100 gives about 20.53, floored to 20.
         */
        fun pixelRadiusForBlurSigma(sigma: Double): UInt {
            return if (sigma < 1.0) {
                0u
            } else {
                var pixelRadius: UInt = UInt.MIN_VALUE
                val minimumWeightToFindEdgeOfSamplingArea = 1.0 / 256.0
                pixelRadius =
                    floor(sqrt(-2.0 * sigma.pow(2.0) * ln(minimumWeightToFindEdgeOfSamplingArea * sqrt(2.0 * Math.PI * sigma.pow(2.0))))).toUInt()
                // Rounds an odd radius up by one (13 becomes 14) so the taps after the center
                // split into whole pairs for the merged shaders; an even radius is unchanged.
                pixelRadius += pixelRadius % 2u
                pixelRadius
            }
        }
        /**
         * Returns blurRadius + 1 weights for distances 0..blurRadius. The center is counted once
         * in the sum and every other weight twice, so after the final division the full symmetric
         * kernel sums to 1. Radius 0 yields the single weight 1.0.
         */
        fun standardGaussianWeightsForRadius(blurRadius: UInt, sigma: Double): List<Double> {
            val weights: MutableList<Double> = mutableListOf()
            var sumOfWeights = 0.0
            for (currentGaussianWeightIndex in UInt.MIN_VALUE..blurRadius) {
                var weight = (1.0 / sqrt(2.0 * Math.PI * sigma.pow(2.0))) * exp(-currentGaussianWeightIndex.toDouble().pow(2.0) / (2.0 * sigma.pow(2.0)))
                weights += weight
                // Off-center weights are applied on both sides of the center
                if (currentGaussianWeightIndex != UInt.MIN_VALUE) weight *= 2.0
                sumOfWeights += weight

            }
            return weights.map { it / (sumOfWeights) }
        }

        /**
         * Merges the taps at distances 2i+1 and 2i+2 into one sample point, so linear texture
         * filtering blends both texels in a single fetch.
         */
        fun optimizedGaussianOffsetsForRadius(blurRadius: UInt, sigma: Double): List<Double> {
            val standardWeights = standardGaussianWeightsForRadius(blurRadius, sigma)
            // ceil(blurRadius / 2) capped at 7: radius 14 gives 7, and radius 20 gives 10, cut to
            // 7. Reading index 2i+2 needs blurRadius ≥ 2·count, which an even radius meets.
            val numberOfOptimizedOffsets = minOf(blurRadius / 2u + (blurRadius % 2u), 7u).toInt()
            val optimizedOffsets: MutableList<Double> = mutableListOf()
            for (optimizedOffset in 0 until numberOfOptimizedOffsets) {

                val firstWeight = standardWeights[optimizedOffset * 2 + 1]
                val secondWeight = standardWeights[optimizedOffset * 2 + 2]
                val optimizedWeight = firstWeight + secondWeight

                // Weighted mean position (w1·(2i+1) + w2·(2i+2)) / (w1 + w2); it lies between the
                // two texels, nearer the heavier one, e.g. between 1 and 2 for i = 0.
                optimizedOffsets += ((firstWeight * ((optimizedOffset.toDouble() * 2) + 1) + secondWeight * ((optimizedOffset.toDouble() * 2) + 2)) / optimizedWeight)

            }
            return optimizedOffsets
        }
        val defaultSigmaAndDownsampling = sigmaAndDownsamplingForBlurRadius(50f, 8f, false)
        /**
         * Takes the pair's second element, 6.25 here, so pixelRadius below evaluates to 14.
         */
        val sigma = defaultSigmaAndDownsampling.second.toDouble()

        val pixelRadius = pixelRadiusForBlurSigma(sigma)

        /**
         * Built once when the companion loads, shared by all instances and replaced wholesale by
         * setPixelRadius.
         */
        private var VERTEX_SHADER: String = vertexShaderForOptimizedGaussianBlurOfRadius(pixelRadius, sigma)
        private var FRAGMENT_SHADER: String = fragmentShaderForOptimizedGaussianBlurOfRadius(pixelRadius, sigma)


        /**
         * The blurCoordinates size, 2·count + 1, must match the vertex shader's declaration for
         * the varying to link, so both use the same capped formula.
         */
        fun fragmentShaderForOptimizedGaussianBlurOfRadius(blurRadius: UInt, sigma: Double): String {
            val standardWeights = standardGaussianWeightsForRadius(blurRadius, sigma)
            val numberOfOptimizedOffsets = minOf(blurRadius / 2u + (blurRadius % 2u), 7u)
            // Uncapped count; pairs beyond the cap get no varying and are sampled from the center
            // coordinate below.
            val trueNumberOfOptimizedOffsets = blurRadius / 2u + (blurRadius % 2u)
            var shaderString = """#extension GL_OES_EGL_image_external : require
                precision highp float;
                uniform samplerExternalOES vTextureCoord;
                uniform highp float texelWidth;
                uniform highp float texelHeight;
                varying highp vec2 blurCoordinates[${numberOfOptimizedOffsets.toInt() * 2 + 1}];
                    void main(){
                        vec4 sum = vec4(0.0);
                """
            // Inner texture loop
            shaderString += "    sum += texture2D(vTextureCoord, blurCoordinates[0]) * ${standardWeights[0]};" + "\n"
            // Each merged pair is read on both sides of the center with the combined weight of the
            // two taps it replaces.
            for (currentOptimizedOffset in 0 until numberOfOptimizedOffsets.toInt()) {
                val firstWeight = standardWeights[currentOptimizedOffset * 2 + 1]
                val secondWeight = standardWeights[currentOptimizedOffset * 2 + 2]

                val optimizedWeight = firstWeight + secondWeight

                shaderString += "    sum += texture2D(vTextureCoord, blurCoordinates[${currentOptimizedOffset * 2 + 1}]) * $optimizedWeight;" + "\n"
                shaderString += "    sum += texture2D(vTextureCoord, blurCoordinates[${currentOptimizedOffset * 2 + 2}]) * $optimizedWeight;" + "\n"
            }

            // Declared only when overflow pairs exist, since only their lines use it.
            if (trueNumberOfOptimizedOffsets > numberOfOptimizedOffsets) {
                shaderString += "    vec2 singleStepOffset = vec2(texelWidth, texelHeight);" + "\n"
            }
            // For radius 20 this covers pairs 7 to 9, i.e. weights 15 to 20, recomputing each
            // offset and stepping from blurCoordinates[0].
            for (currentOptimizedOffset in numberOfOptimizedOffsets.toInt() until trueNumberOfOptimizedOffsets.toInt()) {
                val firstWeight = standardWeights[currentOptimizedOffset * 2 + 1]
                val secondWeight = standardWeights[currentOptimizedOffset * 2 + 2]

                val optimizedWeight = firstWeight + secondWeight
                val optimizedOffset = ((firstWeight * ((currentOptimizedOffset.toDouble() * 2) + 1) + secondWeight * ((currentOptimizedOffset.toDouble() * 2) + 2)) / optimizedWeight)


                shaderString += "    sum += texture2D(vTextureCoord, blurCoordinates[0] + singleStepOffset * $optimizedOffset) * $optimizedWeight;" + "\n"
                shaderString += "    sum += texture2D(vTextureCoord, blurCoordinates[0] - singleStepOffset * $optimizedOffset) * $optimizedWeight;" + "\n"
            }
            // Because the weights are normalized, a flat-colored area keeps its color.
            val finalShaderSring = shaderString + "    gl_FragColor = sum;\n}\n"
            Log.d("woggle", "fragmentShaderForOptimizedGaussianBlurOfRadius: $finalShaderSring")
            return finalShaderSring
        }

        /**
         * Precomputes the center plus one coordinate per side for each merged offset: index 2i+1
         * is the positive side and 2i+2 the negative side.
         */
        fun vertexShaderForOptimizedGaussianBlurOfRadius(blurRadius: UInt, sigma: Double): String {
            val optimizedOffsets = optimizedGaussianOffsetsForRadius(blurRadius, sigma)
            val numberOfOptimizedOffsets = optimizedOffsets.size
            var shaderString =
                """ 
                uniform mat4 uMVPMatrix;
                uniform mat4 uTexMatrix;           
                attribute vec4 aPosition;
                attribute vec4 aTextureCoord;
                varying vec2 vTextureCoord;
                varying vec2 blurCoordinates[${(2 * numberOfOptimizedOffsets) + 1}];
                uniform float texelWidth;
                uniform float texelHeight;
                    void main()
                    {
                        gl_Position = uMVPMatrix*aPosition;
                        vTextureCoord = (uTexMatrix*aTextureCoord).xy;

                        vec2 singleStepOffset = vec2(texelWidth, texelHeight);""" + "    blurCoordinates[0] = vTextureCoord.xy;" + "\n"
            for (currentOptimalOffset in optimizedOffsets.indices) {
                shaderString += ("    blurCoordinates[${(currentOptimalOffset * 2) + 1}] =  vTextureCoord.xy + singleStepOffset * ${optimizedOffsets[currentOptimalOffset]};" + "\n"
                        + "    blurCoordinates[${(currentOptimalOffset * 2) + 2}] =  vTextureCoord.xy - singleStepOffset * ${optimizedOffsets[currentOptimalOffset]};" + "\n")
            }
            val finalShaderSring = shaderString + "}\n"
            Log.d("woggle", "vertexShaderForOptimizedGaussianBlurOfRadius: $finalShaderSring")
            return finalShaderSring


        }

        /**
         * One varying per tap, 2·blurRadius + 1 in all, with index i placed i − blurRadius steps
         * from the center; radius 2 puts indices 0..4 at −2..+2.
         */
        fun vertexShaderForStandardGaussianBlurOfRadius(blurRadius: UInt, sigma: Double): String {
            val numberOfBlurCoordinates = 1u + (2u * blurRadius)
            var shaderString =
                """ 
           uniform mat4 uMVPMatrix;
           uniform mat4 uTexMatrix;           
           attribute vec4 aPosition;
           attribute vec4 aTextureCoord;
           varying vec2 vTextureCoord;
           varying vec2 blurCoordinates[${numberOfBlurCoordinates}];
           uniform float texelWidth;
           uniform float texelHeight;
                    void main()
                    {
                        gl_Position = uMVPMatrix*aPosition;
                        vTextureCoord = (uTexMatrix*aTextureCoord).xy;

                        vec2 singleStepOffset = vec2(texelWidth, texelHeight);"""


            for (currentBlurCoordinateIndex in 0 until numberOfBlurCoordinates.toInt()) {
                val offsetFromCenter = currentBlurCoordinateIndex - blurRadius.toInt()
                if (offsetFromCenter < 0) {
                    shaderString += ("    blurCoordinates[${currentBlurCoordinateIndex.toUInt()}] = vTextureCoord.xy - singleStepOffset * ${(-offsetFromCenter).toFloat()};" + "\n")
                } else if (offsetFromCenter > 0) {
                    shaderString += ("    blurCoordinates[${currentBlurCoordinateIndex.toUInt()}] = vTextureCoord.xy + singleStepOffset * ${(offsetFromCenter).toFloat()};" + "\n")
                } else {
                    shaderString += ("    blurCoordinates[${currentBlurCoordinateIndex.toUInt()}] = vTextureCoord.xy;" + "\n")
                }
            }
            val finalShaderSring = shaderString + "}\n"
            Log.d("woggle", "vertexShaderForStandardGaussianBlurOfRadius: $finalShaderSring")
            return finalShaderSring

        }

        fun fragmentShaderForStandardGaussianBlurOfRadius(blurRadius: UInt, sigma: Double): String {
            val standardWeights = standardGaussianWeightsForRadius(blurRadius, sigma)
            val numberOfBlurCoordinates = 1u + (2u * blurRadius)
            var shaderString =
                """#extension GL_OES_EGL_image_external : require
                uniform samplerExternalOES vTextureCoord;
                varying highp vec2 blurCoordinates[${(numberOfBlurCoordinates)}];
                        void main()
                        {
                            highp vec4 sum = vec4(0.0);"""
            for (currentBlurCoordinateIndex in 0 until numberOfBlurCoordinates.toInt()) {
                // Taps mirrored about the center share standardWeights[|i − blurRadius|].
                val weightForCurrentBlurCoordinate = standardWeights[abs(currentBlurCoordinateIndex - blurRadius.toInt())]
                shaderString += "    sum += texture2D(vTextureCoord, blurCoordinates[${currentBlurCoordinateIndex}]) * ${weightForCurrentBlurCoordinate};" + "\n"

            }
            val finalShaderSring =shaderString + "    gl_FragColor = sum;\n}\n"
            Log.d("woggle", "fragmentShaderForStandardGaussianBlurOfRadius: $finalShaderSring")
            return finalShaderSring
        }
    }
    /**
     * Together these form singleStepOffset, the direction and step of the blur; at 0.001 each it
     * samples along a diagonal in texture space.
     */
    var texelWidth:Float = 0.001f
    var texelHeight:Float = 0.001f
    /**
     * Uploaded to the uniform looked up by the name blurRadius.
     */
    var sigma:Float = 1f
    var resetAlpha:Int = 1
    var x:Float = 1296f
    var y:Float = 1716f
    var u_x:Float = 0f
    var u_y:Float = 0.3f
    var highlight_intensity:Float= 0.1f
    /**
     * These stay -1 until onCreate; GL ignores glUniform calls with location -1.
     */
    private var highlight_intensityLocation: Int = -1
    private var texelWidthLocation: Int = -1
    private var texelHeightLocation: Int = -1
    private var sigmaLocation: Int = -1
    private var resetAlphaLocation: Int = -1
    private var u_RangeLocation: Int = -1

    /**
     * Parameter1 lands here, so it changes only texelWidth, tilting and stretching the sampling
     * step while texelHeight stays fixed.
     */
    fun setintensity(intensity: Float) {
        texelWidth = intensity
    }

    fun getintensity(): Float {
        return texelWidth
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

    override fun getVertexShader(): String {
        return VERTEX_SHADER
    }

    /**
     * The program handle already exists here, so strings regenerated in this method reach only
     * programs built later, for every instance.
     */
    override fun onCreate(programHandle: Int) {
        super.onCreate(programHandle)
    setPixelRadius(100f)
        // The generated shaders declare only texelWidth and texelHeight as uniforms; lookups of
        // names they lack return -1.
        texelWidthLocation = GLES20.glGetUniformLocation(programHandle, "texelWidth")
        resetAlphaLocation= GLES20.glGetUniformLocation(programHandle, "resetAlpha")
        sigmaLocation = GLES20.glGetUniformLocation(programHandle, "blurRadius")
        texelHeightLocation = GLES20.glGetUniformLocation(programHandle, "texelHeight")
        u_RangeLocation = GLES20.glGetUniformLocation(programHandle, "u_Range")
        highlight_intensityLocation= GLES20.glGetUniformLocation(programHandle, "highlight_intensity")

    }

    override fun onDestroy() {
        super.onDestroy()
        texelWidthLocation = -1
    }

    /**
     * Re-sends every field each frame so that setter changes apply on the next draw; one error
     * check covers all the uploads.
     */
    override fun onPreDraw(timestampUs: Long, transformMatrix: FloatArray) {
        super.onPreDraw(timestampUs, transformMatrix)
        GLES20.glUniform1f(texelWidthLocation, texelWidth)
        GLES20.glUniform1f(sigmaLocation, sigma)
        GLES20.glUniform1f(texelHeightLocation, texelHeight)
        GLES20.glUniform2f(u_RangeLocation, u_x, u_y)
        GLES20.glUniform1f(highlight_intensityLocation, highlight_intensity)
        Egloo.checkGlError("glUniform1f")
    }



    /**
     * Keeps sigma but drops the downsampling factor; the radius comes from the rounded input, not
     * from sigma. Input 100 gives sigma 8 and radius 20, i.e. 7 varying pairs plus 3 pairs
     * computed in the fragment shader.
     */
    fun setPixelRadius(blurRadiusInPixels: Float) {
        var sigmaAndDownsampling = sigmaAndDownsamplingForBlurRadius(blurRadius = blurRadiusInPixels, limitBlurRadius = 8f, disbaleDownsampling = false)
        var sigma = sigmaAndDownsampling.first
        var pixelRadius = pixelRadiusForBlurSigma(sigma =kotlin.math.round(blurRadiusInPixels).toDouble())
      VERTEX_SHADER= vertexShaderForOptimizedGaussianBlurOfRadius(pixelRadius, sigma.toDouble())
        FRAGMENT_SHADER =fragmentShaderForOptimizedGaussianBlurOfRadius(pixelRadius, sigma.toDouble())
    }
}
