/*
 * Builds MainActivity through openMainActivity and checks how its start-up membership check
 * updates isVip, vipExpireTime, isLogin and token in SPUtil. Most tests clear the API object's
 * popups, log in through LoginDialog hosted on AboutUsActivity and set the member expiry. They
 * then use waitFor, because the requests finish asynchronously, and stop the API object in
 * finally. One test instead calls pointAtNothing, so stored values alone decide the outcome.
 */
package com.velnetia.omocam.demo

import com.velnetia.omocam.R
import com.velnetia.omocam.logInThroughDialog
import com.velnetia.omocam.pointAtNothing
import com.velnetia.omocam.standin.ApiStandIn
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.LoginDialog
import com.velnetia.omocam.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** checkVipStatus as the camera screen runs it at start, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class VipStatusTest {
    /**
     * Seconds since the epoch, the unit the expiry values below are written in.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /** Logs in through the login dialog and returns the token it stored. */
    private fun logIn(standIn: ApiStandIn): String {
        // The token from before the login is kept, so the wait ends only once a different token
        // has been stored.
        val before = SPUtil.token
        LoginDialog.show(Robolectric.buildActivity(AboutUsActivity::class.java).setup().get(), SetLoginAction, VipResponseHandler)
        logInThroughDialog(standIn) { SPUtil.token != before }
        return SPUtil.token
    }

    @Test
    fun theCameraScreenReadsTheMembershipAtStartAndStoresItsExpiry() {
        val standIn = startStandIn()
        try {
            // An empty popup list, so the start-up flow has no popups to show.
            standIn.popups = emptyList()
            logIn(standIn)
            // One hour ahead in seconds; once the check reads the membership, this value is stored
            // verbatim as vipExpireTime.
            val expire = now + 3600
            standIn.setMemberExpireForTest(expire)
            openMainActivity()
            waitFor("the membership") { SPUtil.isVip }
            assertEquals(expire, SPUtil.vipExpireTime)

            // Logged out, VIP is cleared without asking.
            SPUtil.isLogin = false
            // Counts the membership requests made so far; reopening the screen while logged out
            // must add none.
            val asked = standIn.requests.count { it == "GET /auth/member" }
            openMainActivity()
            assertFalse(SPUtil.isVip)
            // A second update check shows that the second start-up flow has run, so an unchanged
            // membership count means no membership request was made.
            waitFor("the update check") { standIn.requests.count { it == "GET /version/android/latest" } == 2 }
            assertEquals(asked, standIn.requests.count { it == "GET /auth/member" })
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun offlineTheStoredExpiryDecidesAndTheUpdateCheckReportsTheFailure() {
        // With no reachable API, the membership request fails and the stored expiry an hour ahead
        // decides isVip, while the failed update check shows its toast.
        pointAtNothing()
        SPUtil.isLogin = true
        SPUtil.token = "t"
        SPUtil.vipExpireTime = now + 3600
        openMainActivity()
        waitFor("the fallback and the toast") { SPUtil.isVip && ShadowToast.showedToast("检查更新失败") }
    }

    @Test
    fun aReplacedTokenReopensTheLoginDialog() {
        val standIn = startStandIn()
        try {
            standIn.popups = emptyList()
            val old = logIn(standIn)
            // logIn returns only once the stored token changes, so the second login leaves a token
            // that differs from old.
            logIn(standIn) // the same phone again: the first token is answered 203
            standIn.setMemberExpireForTest(now + 3600)
            // The first token is put back, so the start-up check presents the replaced token; that
            // clears isVip and reopens the login dialog.
            SPUtil.token = old
            SPUtil.isVip = true
            openMainActivity()
            waitFor("the login dialog") { showing(R.id.login_phone).isNotEmpty() }
            assertFalse(SPUtil.isVip)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun anUnknownTokenLogsOutAndOpensTheLoginDialog() {
        val standIn = startStandIn()
        try {
            standIn.popups = emptyList()
            SPUtil.isLogin = true
            // A token the API never issued: the check logs out, empties the token and opens the
            // login dialog, and isVip is cleared even though the stored expiry is an hour ahead.
            SPUtil.token = "unknown"
            SPUtil.vipExpireTime = now + 3600
            SPUtil.isVip = true
            openMainActivity()
            waitFor("the login dialog") { showing(R.id.login_phone).isNotEmpty() }
            // isVip gets its own wait, so its clearing need not happen before the dialog shows.
            waitFor("the membership") { !SPUtil.isVip }
            assertFalse(SPUtil.isLogin)
            assertEquals("", SPUtil.token)
            assertTrue(standIn.requests.contains("GET /auth/member"))
        } finally {
            standIn.stop()
        }
    }
}
