/*
 * Checks FilterConverter.convert, which turns a CameraView MultiFilter into a GPUImage filter. For
 * a chain of base filters, the result is a GPUImageFilterGroup with one filter per stage. Each
 * filter runs the CameraView filter's own shader, with the external sampler and texture names
 * rewritten to GPUImage's. Converting also sets shouldSkipSuper on each source filter. A chain
 * that holds any other Filter type converts to a plain GPUImageFilter.
 */
package com.velnetia.omocam.utils

import com.otaliastudios.cameraview.filter.MultiFilter
import com.otaliastudios.cameraview.filter.NoFilter
import com.otaliastudios.cameraview.filter.shouldSkipSuper
import com.otaliastudios.cameraview.filters.LutFilter
import com.otaliastudios.cameraview.filters.SoftLightFilter
import com.velnetia.omocam.entity.filterProviderMap
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterConverterTest {

    /**
     * Reads a private String field of GPUImageFilter by reflection; name is the field name, either
     * fragmentShader or vertexShader.
     */
    private fun GPUImageFilter.shader(name: String) =
        GPUImageFilter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as String

    @Test
    fun aChainBecomesAGroupRunningTheFiltersOwnShadersUnderGPUImageNames() {
        // The CCD chain has eight stages, so the group holds eight filters.
        val group = FilterConverter.convert(filterProviderMap.getValue("CCD").filter) as GPUImageFilterGroup
        assertEquals(8, group.filters.size)
        group.filters.forEach {
            val fragment = it.shader("fragmentShader")
            // The shader text is passed as the assertion message, so a failure prints the shader.
            assertFalse(fragment, "samplerExternalOES" in fragment || "vTextureCoord" in fragment)
            assertTrue(fragment, "uniform sampler2D inputImageTexture;" in fragment && "textureCoordinate" in fragment)
            assertTrue("uMVPMatrix * position" in it.shader("vertexShader"))
        }
        // The LUT sampler keeps the name LutFilter looks up.
        assertTrue("uniform sampler2D sTexture2;" in group.filters[0].shader("fragmentShader"))
        // The rename rule applied in this order to SoftLightFilter's shader: samplerExternalOES
        // becomes sampler2D, vTextureCoord becomes textureCoordinate and sTexture becomes
        // inputImageTexture. The group's third filter must match the result exactly.
        assertEquals(SoftLightFilter().fragmentShader.replace("samplerExternalOES", "sampler2D")
            .replace("vTextureCoord", "textureCoordinate").replace("sTexture", "inputImageTexture"),
            group.filters[2].shader("fragmentShader"))
    }

    @Test
    fun aConvertedFilterMarksItsCameraViewFilterAndCreatesItOnTheGPUImageProgram() {
        val lut = LutFilter()
        // The flag is false before conversion and true after it, so convert marks the very filter
        // it was given.
        assertFalse(lut.shouldSkipSuper)
        val group = FilterConverter.convert(MultiFilter(lut, SoftLightFilter()))
        assertTrue(lut.shouldSkipSuper)
        group.ifNeedInit() // GLES20 is a stand-in here; this runs LutFilter.onCreate on the GPUImage program
        assertTrue(group.isInitialized)
    }

    @Test
    fun aChainWithAFilterOtherThanABaseFilterConvertsToAPassThrough() {
        // Delegating to NoFilter gives a Filter that is not one of the base filter classes, and
        // that single stage makes the whole chain convert to a pass-through.
        val other = object : com.otaliastudios.cameraview.filter.Filter by NoFilter() {}
        val converted = FilterConverter.convert(MultiFilter(SoftLightFilter(), other))
        // The class is compared for identity: the result is exactly GPUImageFilter, not a group or
        // a subclass.
        assertSame(GPUImageFilter::class.java, converted.javaClass)
    }
}
