/*
 * Checks the fixed content of Constant's filter and effect lists under Robolectric, because
 * screens read these fields directly. One test pins the list size and every field of the first
 * filter. Another sends a filter through a Parcel and finds it again by equality. The last checks
 * that each effect's parallel sub lists have matching lengths.
 */
package com.velnetia.omocam

import android.os.Parcel
import com.velnetia.omocam.entity.Filter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    @Test
    fun theCatalogueFillsTheFieldsTheScreensRead() {
        // Any change to the catalogue's size fails here first.
        assertEquals(36, Constant.filterList.size)
        val f = Constant.filterList[0]
        assertEquals("iPhone5s", f.name)
        assertEquals(R.drawable.iphone5s_icon, f.icon)
        assertEquals(R.drawable.iphone5s_4, f.image4)
        assertEquals(R.drawable.iphone5s_1_ori, f.image1Ori)
        assertEquals(listOf("iPhone5s"), f.keyword)
        assertEquals("lut_iphone5s.png", f.lutName)
        assertTrue(f.desc.startsWith("该滤镜"))
        assertEquals(0.2f, Constant.filterList.first { it.name == "千禧" }.zaodian)
        // At start no filter has vip or shoucang set; both only change while the app runs.
        assertFalse(Constant.filterList.any { it.vip || it.shoucang })
    }

    @Test
    fun aFilterSentThroughAParcelIsFoundAgainInTheList() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(Constant.filterList[7], 0)
        parcel.setDataPosition(0)
        val back = parcel.readParcelable<Filter>(Filter::class.java.classLoader)
        // indexOf compares with equals, so the copy read back must equal the original in every
        // compared field. Otherwise this gives -1.
        assertEquals(7, Constant.filterList.indexOf(back))
    }

    @Test
    fun effectsReadTheirSubEffectsByIndex() {
        val remove = Constant.effectList[0]
        assertEquals("去除效果", remove.type)
        assertTrue(remove.subNames.isEmpty())
        // Entry 0 is the remove-effect entry with no sub items, so only the rest are checked.
        Constant.effectList.drop(1).forEach {
            assertEquals(it.subNames.size, it.subIcons.size)
            assertEquals(it.subNames.size, it.subImages.size)
            assertEquals(it.subNames.size, it.subAspects.size)
            // The sub lists are read by the same index, so every list must be as long as subNames,
            // and each subVips entry starts false.
            assertEquals(List(it.subNames.size) { false }, it.subVips)
        }
        // Each subAspects entry is itself a list; the third border style allows only aspect 0.
        assertEquals(listOf(0), Constant.effectList.first { it.type == "边框" }.subAspects[2])
    }
}
