/*
 * Robolectric tests run PayActivity and Popup7Activity against the object from startStandIn, which
 * records the requests and orders the screens send. In each test the first paid tap meets the
 * login dialog, logInThroughDialog completes it, and the next tap places an order. The tests then
 * check the recorded type and amount, the toast the screen shows, and that SPUtil.isVip stays
 * false. stop() runs in finally, so a failed assertion does not leave the object running.
 */
package com.velnetia.omocam.demo

import android.view.View
import android.widget.TextView
import com.velnetia.omocam.R
import com.velnetia.omocam.logInThroughDialog
import com.velnetia.omocam.startStandIn
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayActivityTest {

    @Test
    fun payScreenTakesPricesFromTheServerOrdersAndReportsTheUnpaidAnswer() {
        val standIn = startStandIn()
        try {
            val activity = Robolectric.buildActivity(PayActivity::class.java).setup().get()
            // Prices are requested when the screen opens, so the year tier can show a price only
            // after this request.
            waitFor("the prices") { standIn.requests.contains("GET /price") }
            activity.findViewById<View>(R.id.pay_btn).performClick() // logged out: the login dialog
            logInThroughDialog(standIn)
            activity.findViewById<View>(R.id.pay_year).performClick()
            assertEquals("￥30.00", activity.findViewById<TextView>(R.id.pay_price).text.toString())
            activity.findViewById<View>(R.id.pay_btn).performClick()
            waitFor("the unpaid answer") { ShadowToast.getTextOfLatestToast() == "用户取消支付" }
            // The amount is in hundredths: ￥30.00 is sent as "3000".
            assertEquals(listOf(mapOf("type" to "year1", "amount" to "3000")), standIn.orders)
            assertFalse(SPUtil.isVip)
            assertFalse(activity.isFinishing)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun popup7OffersItsTiersAndPaysTheSameWay() {
        val standIn = startStandIn()
        try {
            val activity = Robolectric.buildActivity(Popup7Activity::class.java).setup().get()
            activity.findViewById<View>(R.id.popup_7_btn_1).performClick()
            // The first button opens a sample screen and places no order.
            assertEquals(LongSampleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            activity.findViewById<View>(R.id.popup_7_btn_2).performClick() // logged out: 401, then the login dialog
            waitFor("the login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            logInThroughDialog(standIn)
            activity.findViewById<View>(R.id.popup_7_btn_2).performClick()
            waitFor("the first order") { standIn.orders.size == 1 }
            activity.findViewById<View>(R.id.popup_7_btn_3).performClick()
            waitFor("the second order") { standIn.orders.size == 2 }
            // Orders are recorded in tap order, each with its own type and amount in hundredths.
            assertEquals(listOf(mapOf("type" to "year3", "amount" to "3500"), mapOf("type" to "permanent3", "amount" to "6800")), standIn.orders)
            waitFor("the unpaid answer") { ShadowToast.getTextOfLatestToast() == "用户取消支付" }
            assertFalse(SPUtil.isVip)
        } finally {
            standIn.stop()
        }
    }
}
