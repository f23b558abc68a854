/*
 * Robolectric tests drive SettingActivity: its switches, the timestamp style dialog, and the
 * login, logout and deactivate rows. They also cover the hidden redeem entry, the rows that open
 * other pages and the update row. The account tests run against startStandIn and use
 * logInThroughDialog with a condition that shows the screen has caught up. The other tests call
 * SPUtil.init themselves before building the screen. Confirmations go through confirm(), which
 * taps the newest AlertDialog's positive button and drains the main looper.
 */
package com.velnetia.omocam.demo

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velnetia.omocam.R
import com.velnetia.omocam.click
import com.velnetia.omocam.logInThroughDialog
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.type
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

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private fun open(): SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    /**
     * Each row is an included layout, so its title is found through the row's own customTitle
     * view.
     */
    private fun SettingActivity.title(row: Int) = findViewById<View>(row).findViewById<TextView>(R.id.customTitle).text.toString()
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Without this idle the click handler has not run when the next assertion reads state.
        shadowOf(Looper.getMainLooper()).idle() // the dialog delivers the click through its handler
    }

    @Test
    fun switchesAndTheTimestampStylePersist() {
        SPUtil.init(RuntimeEnvironment.getApplication())
        val activity = open()
        // One tap on each switch turns it off and saves the new value at once.
        activity.findViewById<ImageView>(R.id.setting_switch_save_album_iv).performClick()
        assertFalse(SPUtil.saveToSystemAlbum)
        activity.findViewById<ImageView>(R.id.setting_switch_timestamp_iv).performClick()
        assertFalse(SPUtil.addTimestamp)
        // With timestamps off, the style row is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.timestamp_style).visibility)
        activity.findViewById<ImageView>(R.id.setting_switch_timestamp_iv).performClick()
        assertTrue(SPUtil.addTimestamp)
        activity.findViewById<View>(R.id.timestamp_style).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val styles = dialog.findViewById<android.widget.LinearLayout>(R.id.timestamp_ll)
        styles.getChildAt(2).performClick() // previews and spacers alternate: index 2 is STYLE2
        // The style is saved only when the dialog's OK is tapped.
        dialog.click(R.id.timestamp_ok_iv)
        assertEquals("STYLE2", SPUtil.timestampStyle)
    }

    @Test
    fun loginRowLogsInAndLogoutAndDeactivateClearTheAccount() {
        val standIn = startStandIn()
        try {
            val activity = open()
            // The login row's title shows the account state: "立即登录" while logged out, "退出登录" once
            // logged in.
            assertEquals("立即登录", activity.title(R.id.login))
            activity.findViewById<View>(R.id.login).performClick()
            logInThroughDialog(standIn) { activity.title(R.id.login) == "退出登录" }
            // The token saved is the one issued for the phone number used by logInThroughDialog.
            assertEquals(standIn.tokenOf("13800138000"), SPUtil.token)
            activity.findViewById<View>(R.id.login).performClick()
            confirm()
            assertEquals("立即登录", activity.title(R.id.login))
            // Logging out clears both login and membership and empties the token.
            assertFalse(SPUtil.isLogin || SPUtil.isVip)
            assertEquals("", SPUtil.token)

            activity.findViewById<View>(R.id.login).performClick()
            logInThroughDialog(standIn) { activity.title(R.id.login) == "退出登录" }
            activity.findViewById<View>(R.id.setting_deactivate).performClick()
            confirm()
            // Deactivating also hides its own row and clears the account like logout.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.setting_deactivate).visibility)
            assertFalse(SPUtil.isLogin || SPUtil.isVip)
            assertEquals("", SPUtil.token)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun hiddenRedeemAsksForLoginThenSendsTheCodeAndShowsTheRefusal() {
        val standIn = startStandIn()
        try {
            val activity = open()
            // Three taps open the hidden redeem entry; while logged out it shows a toast and asks
            // for login.
            repeat(3) { activity.findViewById<View>(R.id.setting_redeem_entry).performClick() }
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
            // After login, the redeem dialog opens on its own, so the condition waits for its code
            // field.
            logInThroughDialog(standIn) { ShadowDialog.getLatestDialog().findViewById<View>(R.id.redeem_code) != null }
            val redeem = ShadowDialog.getLatestDialog()
            redeem.type(R.id.redeem_code, "OMO-2024")
            redeem.click(R.id.redeem_btn)
            waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "兑换码无效" }
            // The typed code is posted to the redeem endpoint, and a refusal leaves membership
            // off.
            assertTrue(standIn.requests.contains("POST /redeem/collect"))
            assertFalse(SPUtil.isVip)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun rowsOpenTheirPages() {
        SPUtil.init(RuntimeEnvironment.getApplication())
        val activity = open()
        val shadow = shadowOf(activity)
        // Taps the row and returns the intent it started, so each check reads one fresh start.
        fun opened(id: Int): Intent {
            activity.findViewById<View>(id).performClick()
            return shadow.nextStartedActivity
        }
        assertEquals(AboutUsActivity::class.java.name, opened(R.id.about).component!!.className)
        assertEquals(FeedbackActivity::class.java.name, opened(R.id.feedback).component!!.className)
        assertEquals(PayActivity::class.java.name, opened(R.id.setting_chakanxiangqing).component!!.className)
        // The agreement row passes the page title and address as extras.
        val agreement = opened(R.id.protocol)
        assertEquals("用户协议", agreement.getStringExtra("name"))
        assertEquals("https://camera-app.example/agreement", agreement.getStringExtra("url"))
        assertEquals("https://camera-app.example/privacy", opened(R.id.privacy).getStringExtra("url"))
        // The logo opens the debug screen only on a long press.
        activity.findViewById<View>(R.id.setting_bottom_logo).performLongClick()
        assertEquals(DebugActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun updateRowOffersTheDownloadOnlyWhenTheStoredRemoteVersionIsNewer() {
        SPUtil.init(RuntimeEnvironment.getApplication())
        var activity = open()
        // With no remote version stored, the row only shows a toast.
        activity.findViewById<View>(R.id.update).performClick()
        assertEquals("您已是最新版本", ShadowToast.getTextOfLatestToast())

        // The red dot is set when the screen is created, so the activity is opened again after
        // storing the newer version.
        SPUtil.remoteVersionName = "1.1.0" // as the update check stores it
        activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.update).findViewById<View>(R.id.red_dot).visibility)
        activity.findViewById<View>(R.id.update).performClick()
        // When the stored version is newer, tapping the row starts an ACTION_VIEW intent for the
        // download.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }
}
