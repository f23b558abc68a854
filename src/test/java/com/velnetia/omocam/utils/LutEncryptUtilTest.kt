/*
 * Checks LutEncryptUtil.loadLutBitmap by asset name: a lookup image that exists loads as a 512 by
 * 512 bitmap, and a name with no asset returns null instead of throwing.
 */
package com.velnetia.omocam.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LutEncryptUtilTest {

    @Test
    fun loadsTheLookupImageOfAFilterFromTheAssets() {
        val lut = LutEncryptUtil.loadLutBitmap(RuntimeEnvironment.getApplication(), "lut_fuji_nc.png")!!
        assertEquals(512, lut.width)
        assertEquals(512, lut.height)
    }

    @Test
    fun aMissingLookupImageGivesNull() {
        assertNull(LutEncryptUtil.loadLutBitmap(RuntimeEnvironment.getApplication(), "lut_missing.png"))
    }
}
