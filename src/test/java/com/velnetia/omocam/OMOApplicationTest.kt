/*
 * Checks what the application's start leaves in place before any screen runs. It sets the album's
 * image loader, makes the settings readable, and routes album, camera and crash lines into one
 * Logger buffer. Robolectric creates the declared application class, so the test needs no setup of
 * its own.
 */
package com.velnetia.omocam

import com.otaliastudios.cameraview.CameraLogger
import com.velnetia.omocam.utils.GlideImageLoader
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import io.github.tellerel.AlbumConfig
import io.github.tellerel.LogProxy
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OMOApplicationTest {

    @Test
    fun startConfiguresAlbumLoggersCrashGuardAndSettings() {
        assertTrue(RuntimeEnvironment.getApplication() is OMOApplication)
        assertSame(GlideImageLoader, AlbumConfig.imageLoader)
        // settings are readable before any screen ran
        assertTrue(SPUtil.saveToSystemAlbum)

        LogProxy.d("Album", "album line")
        CameraLogger.create("Camera").w("camera warning")
        // Info is below the camera logger's level, so this line must not reach the buffer.
        CameraLogger.create("Camera").i("camera info below the level")
        // Handing an exception straight to the default handler checks that the installed handler
        // logs it under Cockroach, with the exception's text.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val log = Logger.logcat.joinToString("\n")
        assertTrue(log.contains("Album [D] album line"))
        assertTrue(log.contains("Camera [W] camera warning"))
        assertTrue(!log.contains("camera info below the level"))
        assertTrue(log.contains("Cockroach [E] Thread"))
        assertTrue(log.contains("IllegalStateException: boom"))
    }
}
