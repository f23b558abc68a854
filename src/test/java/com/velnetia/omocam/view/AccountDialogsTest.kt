/*
 * Drives LoginDialog and AdDialog hosted on AboutUsActivity, using the type and click helpers.
 * Results are read from SPUtil, from toasts and from the API object's requests list. The login
 * tests check what a successful login stores and the order of the input checks that run before any
 * request goes out. One test uses pointAtNothing to see the network-failure toast when a code is
 * requested. The ad test fetches the popup list through ApiService, then checks the dialog's pager
 * and its two-second turn.
 */
package com.velnetia.omocam.view

import android.os.Looper
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.velnetia.omocam.R
import com.velnetia.omocam.click
import com.velnetia.omocam.demo.AboutUsActivity
import com.velnetia.omocam.demo.SetLoginAction
import com.velnetia.omocam.demo.VipResponseHandler
import com.velnetia.omocam.logInThroughDialog
import com.velnetia.omocam.net.ApiService
import com.velnetia.omocam.pointAtNothing
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.type
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountDialogsTest {

    /**
     * A fresh AboutUsActivity to host each dialog.
     */
    private fun host() = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()

    @Test
    fun loginStoresTokenAndPhoneAndRefreshesMembership() {
        val standIn = startStandIn()
        try {
            // An expiry one hour from now in epoch seconds; the membership refresh after login
            // stores it in vipExpireTime.
            val expire = System.currentTimeMillis() / 1000 + 3600
            standIn.setMemberExpireForTest(expire)
            LoginDialog.show(host(), SetLoginAction, VipResponseHandler)
            // Waiting on isVip waits past the login itself to the membership refresh that follows
            // it.
            logInThroughDialog(standIn, "13900139000") { SPUtil.isVip }
            assertTrue(SPUtil.isLogin)
            assertEquals(standIn.tokenOf("13900139000"), SPUtil.token)
            assertEquals("13900139000", SPUtil.phone)
            assertEquals(expire, SPUtil.vipExpireTime)
            // A successful login dismisses the dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun loginRefusesAShortPhoneAnEmptyOrWrongCodeAndAnUntickedAgreement() {
        val standIn = startStandIn()
        try {
            LoginDialog.show(host(), SetLoginAction, VipResponseHandler)
            val dialog = ShadowDialog.getLatestDialog()
            // A seven-digit phone is refused at the code button with a toast. The checks below
            // then run in order, for an empty code and for an unticked agreement, and each stops
            // before a request is sent.
            dialog.type(R.id.login_phone, "1380013")
            dialog.click(R.id.login_getcode)
            assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast())
            dialog.type(R.id.login_phone, "13800138000")
            dialog.click(R.id.login_btn)
            assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
            dialog.type(R.id.login_code, "000000")
            dialog.click(R.id.login_btn)
            assertEquals("请同意隐私政策和用户协议", ShadowToast.getTextOfLatestToast())
            // Ticking the agreement lets the login request go out with code 000000, which the API
            // refuses. That login is then the only recorded call, so none of the earlier refusals
            // sent anything.
            dialog.click(R.id.login_check_layout)
            dialog.click(R.id.login_btn)
            waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
            assertFalse(SPUtil.isLogin)
            assertEquals("", SPUtil.token)
            assertEquals(listOf("POST /auth/login"), standIn.requests)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun aFailedNetworkIsReportedWhenAskingForACode() {
        pointAtNothing()
        LoginDialog.show(host(), SetLoginAction, VipResponseHandler)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.type(R.id.login_phone, "13800138000")
        dialog.click(R.id.login_getcode)
        // The failure arrives asynchronously, so the latest toast is polled.
        waitFor("the failure toast") { ShadowToast.getTextOfLatestToast() == "网络连接失败" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) // let the countdown end
    }

    @Test
    fun adsFromThePopupListAreShownAndTurnEveryTwoSeconds() {
        val standIn = startStandIn()
        try {
            val activity = host()
            // The popup list is fetched here through ApiService, and the first entry's pictures
            // and link are handed to the dialog.
            val popup = runBlocking { ApiService.createService(activity).getPopups() }.body()!!.result!!.first()
            AdDialog.show(activity, popup.img, popup.url)
            val dialog = ShadowDialog.getLatestDialog()
            val pager = dialog.findViewById<ViewPager>(R.id.dialog_ad_content)
            // The first popup gives the pager two pages.
            assertEquals(2, pager.adapter!!.count)
            // Pictures load asynchronously; the recorded request for the first one shows that
            // loading has started.
            waitFor("the first picture") { standIn.requests.contains("GET /img/ad_1.png") }
            assertEquals(0, pager.currentItem)
            // Two seconds of looper time turn the pager once, from page 0 to page 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(1, pager.currentItem)
            // The close button dismisses the dialog.
            dialog.click(R.id.dialog_ad_btn)
            assertFalse(dialog.isShowing)
        } finally {
            standIn.stop()
        }
    }
}
