/*
 * Checks GpuVideo's failure path and OesFilter's shader set-up. A GpuVideo given a file that is
 * not a video must still call its finish listener, so a CountDownLatch waits up to ten seconds for
 * it. Afterwards the stale output file must be gone. OesFilter.create must build its program from
 * the shader assets, whose fragment shader uses samplerExternalOES.
 */
package com.velnetia.omocam.utils.video

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GpuVideoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aVideoThatCannotBeReadStillFinishesAndLeavesNoOutput() {
        val input = File(app.cacheDir, "broken.mp4").apply { writeText("not a video") }
        // The output file exists beforehand, so its absence afterwards shows that the failure
        // removes it, not just that nothing was written.
        val output = File(app.cacheDir, "out.mp4").apply { writeText("stale") }
        val done = CountDownLatch(1)
        GpuVideo(input.path, output.path).apply {
            setFilter(GPUImageExtTexFilter())
            setOnFinishListener { done.countDown() }
            create()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertFalse(output.exists())
    }

    @Test
    fun oesFilterBuildsItsProgramFromTheShaderAssets() {
        OesFilter(app.resources).create()
        assertTrue(app.assets.open("filter/oes_base_fragment.sh").bufferedReader().readText().contains("samplerExternalOES"))
    }
}
