/*
 * Tests what MainActivity does at launch against the local API server. openMainActivity registers
 * a back camera and grants the permissions, so the screen starts as it would after consent.
 * showing finds visible dialogs by a view they hold, which tells the update dialog apart from the
 * ad. Launches share the SPUtil values left by earlier ones, so tests reset the fields they depend
 * on before opening again.
 */
package com.velnetia.omocam.demo

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.otaliastudios.cameraview.addBackCamera
import com.velnetia.omocam.R
import com.velnetia.omocam.click
import com.velnetia.omocam.entity.Popup
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens the camera screen with a back camera and the permissions granted, as a user who allowed them. */
internal fun openMainActivity(): MainActivity {
    addBackCamera()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    // setup runs the activity through create, start and resume, which starts the update check and
    // the popup fetch.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The dialogs on screen that hold the view [id]. */
internal fun showing(id: Int): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(id) != null }

/** The update check and the ad popup the camera screen runs at start, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityAccountTest {

    @Test
    fun anUpdateCanBeSkippedUnlessItIsForced() {
        val standIn = startStandIn()
        try {
            // No popups, so only the update dialog can appear.
            standIn.popups = emptyList()
            val url = "${standIn.baseUrl}/omocam-1.1.apk"
            // versionContent holds a literal backslash-n, which the dialog turns into a line
            // break. versionForce 1 marks an update that may be skipped.
            standIn.update = mapOf("id" to 2, "versionCode" to 2, "downloadUrl" to url, "versionName" to "1.1",
                "versionContent" to "修复闪退\\n新增滤镜", "versionForce" to 1)
            val activity = openMainActivity()
            waitFor("the update dialog") { showing(R.id.update_btn).isNotEmpty() }
            val dialog = showing(R.id.update_btn).single()
            assertEquals("v1.1", dialog.findViewById<TextView>(R.id.update_code).text.toString())
            assertEquals("修复闪退\n新增滤镜", dialog.findViewById<TextView>(R.id.update_text).text.toString())
            // The update button opens the download URL in a view intent.
            dialog.click(R.id.update_btn)
            val download = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals(url, download.dataString)
            dialog.click(R.id.update_cancel)
            assertFalse(dialog.isShowing)
            // Cancel stores the offered versionCode, 2, as skipped.
            assertEquals(2, SPUtil.skipVersionCode)

            // The skipped version is not offered again.
            SPUtil.remoteVersionCode = 0
            openMainActivity()
            waitFor("the second check") { SPUtil.remoteVersionCode == 2 }
            // Code 2 equals the skipped code, so no dialog appears.
            assertTrue(showing(R.id.update_btn).isEmpty())

            // A forced one has no close or cancel and stays up on back.
            standIn.update = standIn.update + mapOf("versionCode" to 3, "versionForce" to 2)
            openMainActivity()
            waitFor("the forced update dialog") { showing(R.id.update_btn).isNotEmpty() }
            val forced = showing(R.id.update_btn).single()
            assertEquals(View.GONE, forced.findViewById<View>(R.id.update_close).visibility)
            assertEquals(View.GONE, forced.findViewById<View>(R.id.update_cancel).visibility)
            // Back does not close a forced dialog.
            forced.onBackPressed()
            assertTrue(forced.isShowing)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun theFirstRunningPopupForThisUserIsShownEveryThirdLaunchAtMostItsTimes() {
        val standIn = startStandIn()
        try {
            // Popups 2 to 6 each differ from the default popup in one field (status 0, platform 2,
            // vip 1, a window that ended three to one days ago, a startTime that is not a date),
            // and each is passed over. So 7 is the first that qualifies, and 8, also valid, is
            // never chosen.
            standIn.popups = listOf(standIn.popup(2, status = 0), standIn.popup(3, platform = 2),
                standIn.popup(4, vip = 1), standIn.popup(5, fromDays = -3, toDays = -1),
                standIn.popup(6) + ("startTime" to "soon"), standIn.popup(7), standIn.popup(8))
            openMainActivity()
            waitFor("the ad") { showing(R.id.dialog_ad_content).isNotEmpty() }
            // The chosen popup is stored in SPUtil.popup as a string.
            assertEquals(7, Popup.fromString(SPUtil.popup).id)
            val ad = showing(R.id.dialog_ad_content).single()
            assertEquals(2, ad.findViewById<ViewPager>(R.id.dialog_ad_content).adapter!!.count)
            // The button on the ad is pressed to complete its first showing.
            ad.click(R.id.dialog_ad_btn)

            // Launch counts 1 and 9 (past times = 3) show nothing, count 3 shows it again.
            for ((before, shown) in listOf(0 to false, 2 to true, 8 to false)) {
                SPUtil.popupOpenTimes = before
                openMainActivity()
                // Each launch raises popupOpenTimes by one. The wait ends once this launch is
                // counted, so the ad decision is already made.
                waitFor("launch ${before + 1} counted") { SPUtil.popupOpenTimes == before + 1 }
                assertEquals(shown, showing(R.id.dialog_ad_content).isNotEmpty())
                // Dismissed, so the next round's showing sees only dialogs from its own launch.
                showing(R.id.dialog_ad_content).forEach { it.dismiss() }
            }
        } finally {
            standIn.stop()
        }
    }
}
