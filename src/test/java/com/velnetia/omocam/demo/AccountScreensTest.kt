/*
 * Robolectric tests for the web page, the feedback QR code, the debug report export and
 * Popup10Activity's payment. Tests that need the network start the local API server with
 * startStandIn and stop it in finally, or point the app at a closed port with pointAtNothing. They
 * then poll with waitFor, because replies come on OkHttp threads while the main looper stays
 * paused.
 */
package com.velnetia.omocam.demo

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView
import com.velnetia.omocam.R
import com.velnetia.omocam.logInThroughDialog
import com.velnetia.omocam.pointAtNothing
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.utils.Logger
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    @Test
    fun webPageShowsTheNamedUrlUnderItsTitleAndGoesBack() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", "https://app.example/privacy").putExtra("name", "隐私政策")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("隐私政策", activity.findViewById<TextView>(R.id.webview_title).text.toString())
        assertEquals("https://app.example/privacy", shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        activity.findViewById<ImageView>(R.id.webview_back).performClick()
        // Back from this freshly opened page finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackShowsTheQrCodeTheLinkNamesForNonMembersAndMembers() {
        val standIn = startStandIn()
        try {
            // Membership picks the image: non-members load qr_other and members qr_vip. Each round
            // sets the flag before it opens a fresh activity.
            for ((vip, image) in listOf(false to "GET /img/qr_other.png", true to "GET /img/qr_vip.png")) {
                SPUtil.isVip = vip
                val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
                val qrcode = activity.findViewById<ImageView>(R.id.qrcode)
                // The image view gets a drawable only once the request to the local server has
                // completed.
                waitFor("the QR code") { qrcode.drawable != null }
                assertTrue(standIn.requests.contains(image))
            }
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun feedbackReportsAFailedNetwork() {
        // Nothing listens on that port, so the QR request fails and the screen shows its failure
        // toast.
        pointAtNothing()
        Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "二维码获取失败" }
    }

    @Test
    fun debugScreenShowsPhoneDeviceAndLogAndSharesThemAsAFile() {
        SPUtil.init(RuntimeEnvironment.getApplication())
        SPUtil.phone = "13800138000"
        // The report joins device facts with the shared log buffer, so a line logged before the
        // screen opens must show up in it.
        Logger.d("Test", "a line for the debug screen")
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        assertEquals("uid: 13800138000", activity.findViewById<TextView>(R.id.debug_uid_tv).text.toString())
        val report = activity.findViewById<TextView>(R.id.debug_logcat_tv).text.toString()
        assertTrue(report.contains("SDK: 35") && report.contains("a line for the debug screen"))

        activity.findViewById<android.view.View>(R.id.debug_export_btn).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // A content Uri under the app's provider authority; its last segment names the file inside
        // externalCacheDir/log.
        assertEquals("com.velnetia.omocam.provider", uri.authority)
        val file = File(File(activity.externalCacheDir, "log"), uri.lastPathSegment!!)
        // The exported file holds exactly the text shown on screen.
        assertEquals(report, file.readText())
    }

    @Test
    fun popup10PaysThroughAnOrderAndTheUnpaidAnswerLeavesMembershipOff() {
        val standIn = startStandIn()
        try {
            val activity = Robolectric.buildActivity(Popup10Activity::class.java).setup().get()
            // Logged out: the order call is refused with 401, which opens the login dialog.
            activity.findViewById<ImageView>(R.id.popup_10_btn).performClick()
            // Both must appear: the refused order opens the dialog and also shows the generic
            // network toast.
            waitFor("the login dialog and the toast") {
                ShadowDialog.getLatestDialog()?.isShowing == true && ShadowToast.getTextOfLatestToast() == "网络连接失败"
            }
            logInThroughDialog(standIn)

            // Now logged in, the same button places an order instead of opening the dialog.
            activity.findViewById<ImageView>(R.id.popup_10_btn).performClick()
            waitFor("the unpaid answer") { ShadowToast.getTextOfLatestToast() == "用户取消支付" }
            // Exactly one order reached the server, type permanent2 and amount 4800. The refused
            // attempt before login recorded none.
            assertEquals(listOf(mapOf("type" to "permanent2", "amount" to "4800")), standIn.orders)
            assertFalse(SPUtil.isVip)
            // The unpaid answer leaves membership off and the screen open.
            assertFalse(activity.isFinishing)
        } finally {
            standIn.stop()
        }
    }
}
