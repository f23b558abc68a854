/*
 * Lays a frame effect over a 1080 × 1440 CameraView through EffectView.setEffectView and checks
 * the overlay ImageView that overlays finds. Its bitmap must be cropped by the aspect passed as
 * the last argument and drawn FIT_XY. Passing -1 as the index replaces it with an overlay that
 * holds no drawable.
 */
package com.velnetia.omocam.view

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.otaliastudios.cameraview.CameraView
import com.velnetia.omocam.Constant
import com.velnetia.omocam.overlays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EffectViewTest {

    @Test
    fun aSubEffectIsCroppedToTheAspectAndLaidOverTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        val camera = CameraView(app).apply { layout(0, 0, 1080, 1440) }
        val frames = Constant.effectList.first { it.type == "边框" }
        EffectView.setEffectView(app, frames, 0, camera, 1)
        val frame = overlays(camera).single()
        // With 1/8 cut from each side, a bitmap 800 high must come out 600 wide.
        val bitmap = (frame.drawable as BitmapDrawable).bitmap
        // Aspect 1 drops 1/8 of the width on each side.
        assertEquals(bitmap.height * 6 / 8, bitmap.width)
        assertEquals(ImageView.ScaleType.FIT_XY, frame.scaleType)

        // -1 (remove) replaces the overlay with an empty one.
        EffectView.setEffectView(app, Constant.effectList[0], -1, camera, 1)
        // single() again: the removal leaves exactly one overlay, not the old one plus an empty
        // one.
        assertNull(overlays(camera).single().drawable)
    }
}
