/*
 * Loads the lookup image of every catalogue filter and checks that each holds 512 × 512 pixels. It
 * then binds the first image through LutFilter.setBitmap, which sets a class-level bitmap. Finally
 * it runs a copied LutFilter through onCreate, draw and onDestroy; the copy picks up that same
 * shared bitmap, and drawing leaves it unrecycled.
 */
package com.velnetia.omocam.utils

import com.otaliastudios.cameraview.filters.LutFilter
import com.velnetia.omocam.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LutFilterTest {

    @Test
    fun eachCatalogueLookupLoadsAndBindsIntoTheLutStage() {
        val app = RuntimeEnvironment.getApplication()
        Constant.filterList.forEach {
            val lut = LutEncryptUtil.loadLutBitmap(app, it.lutName)!!
            // Only the pixel count is compared, so a 256 × 1024 image would also pass; lutName
            // names the failing entry in the message.
            assertEquals(it.lutName, 512 * 512, lut.width * lut.height)
        }
        val lut = LutEncryptUtil.loadLutBitmap(app, Constant.filterList[0].lutName)!!
        LutFilter.setBitmap(lut)
        assertSame(lut, LutFilter.bitmap)
        // Snapshots copy() the stage; the copy uploads the same class-level lookup.
        val copy = LutFilter().copy() as LutFilter
        copy.onCreate(1)
        copy.draw(0, FloatArray(16))
        assertTrue("uniform sampler2D sTexture2;" in copy.fragmentShader)
        // Drawing the copy must not recycle the shared bitmap that other LutFilter instances read.
        assertTrue(!lut.isRecycled)
        copy.onDestroy()
    }
}
