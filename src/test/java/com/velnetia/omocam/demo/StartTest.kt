/*
 * Runs the first-launch path in one Robolectric test. It starts the API object from startStandIn,
 * builds the splash, agrees to its privacy sheet and feeds the intent the splash started into
 * building MainActivity. Before that build it adds a back camera and grants the camera, audio and
 * network permissions. It then waits until the update check and popup requests both appear in
 * standIn.requests. It prints each stage and stops the API object at the end.
 */
package com.velnetia.omocam.demo

import android.Manifest
import com.otaliastudios.cameraview.addBackCamera
import com.velnetia.omocam.R
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * The start command (README "Start"): runs the launcher through the manifest's Application with the
 * API stand-in up and the app pointed at it, agrees to the privacy sheet, opens the camera screen it
 * leads to, and prints each place it got to.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherAgreesToThePrivacySheetAndOpensTheCameraScreen() {
        val standIn = startStandIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("start: ${splash.javaClass.simpleName} up, privacy sheet showing: ${ShadowDialog.getLatestDialog()?.isShowing}")
        // Agreeing stores the flag in SPUtil, and the splash then posts its move onward, which the
        // three seconds of looper time below let run.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.privacy_agree).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(SPUtil.hasAgreementPrivacy)
        val next = shadowOf(splash).nextStartedActivity
        println("start: privacy agreed, launcher opened ${next.component!!.shortClassName}")
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        addBackCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE)
        // MainActivity is built from the splash's own intent, so it receives whatever that intent
        // carries.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Both requests go out asynchronously, so waitFor polls until both are recorded;
        // containsAll does not check their order.
        com.velnetia.omocam.waitFor("the update check and the popups") {
            standIn.requests.containsAll(listOf("GET /version/android/latest", "GET /popup"))
        }
        println("start: ${main.javaClass.simpleName} up, filter ${main.currentFilter.name}, API calls ${standIn.requests}")
        standIn.stop()
    }
}
