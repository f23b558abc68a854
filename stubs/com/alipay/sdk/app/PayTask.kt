// Stand-in for Alipay's SDK (com.alipay.sdk.app.PayTask), a billing service that cannot be had here:
// payV2 always answers unpaid (resultStatus 6001, cancelled); only a test's own call to answerForTest
// may set another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    fun payV2(orderInfo: String?, showPayLoading: Boolean): Map<String, String> = answer

    companion object {
        private val UNPAID = mapOf("resultStatus" to "6001", "memo" to "用户取消支付", "result" to "")
        private var answer: Map<String, String> = UNPAID

        fun answerForTest(result: Map<String, String>?) {
            answer = result ?: UNPAID
        }
    }
}
