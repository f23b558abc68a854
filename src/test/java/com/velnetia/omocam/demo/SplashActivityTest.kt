/*
 * Drives SplashActivity under Robolectric on two launches: a first one, where it shows a privacy
 * sheet dialog, and one after agreement is already stored in SPUtil, where no dialog appears. The
 * first test clicks every ClickableSpan in the sheet's agreement text, checks that each opens
 * WebViewActivity with name and url extras, and then cancels. The second test sets SPUtil before
 * the activity is built, so the splash sees the stored agreement during setup.
 */
package com.velnetia.omocam.demo

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.velnetia.omocam.R
import com.velnetia.omocam.click
import com.velnetia.omocam.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The launcher; agreeing to the privacy sheet is StartTest's path. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun thePrivacySheetLinksOpenThePagesAndCancelLeaves() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val text = sheet.findViewById<TextView>(R.id.privacy_agreement_text2)
        // Spans are clicked in text order, and each click must queue exactly one started activity,
        // because nextStartedActivity pops the next queued intent. The collected name and url
        // pairs are then compared in that order.
        val opened = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java).map {
            it.onClick(text)
            val page = shadowOf(splash).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            page.getStringExtra("name") to page.getStringExtra("url")
        }
        assertEquals(listOf("用户协议" to "https://app.example/agreement", "隐私协议" to "https://app.example/privacy"), opened)
        // Cancelling finishes the splash without storing agreement, so hasAgreementPrivacy stays
        // false.
        sheet.click(R.id.privacy_cancel)
        assertTrue(splash.isFinishing)
        assertFalse(SPUtil.hasAgreementPrivacy)
    }

    @Test
    fun laterLaunchesGoStraightToTheCameraScreen() {
        // SPUtil is initialised with the application before the flag is set, and the flag is set
        // before the activity is built, so the splash reads it during setup.
        SPUtil.init(RuntimeEnvironment.getApplication())
        SPUtil.hasAgreementPrivacy = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        // The move to MainActivity is posted to the main looper, so 500 ms of looper time are run
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
