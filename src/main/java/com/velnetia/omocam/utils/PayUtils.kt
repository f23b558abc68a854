/*
 * Runs an Alipay payment for the given type and amount. It asks the backend for an order string,
 * passes it to the Alipay SDK on a worker thread, and reports the outcome on the main thread. A
 * failed HTTP call, or a response code other than "00000", stops early with a toast. The SDK
 * result comes back as a Message to a main-looper Handler. On status "9000" that Handler marks the
 * user as VIP and closes the activity; any other status shows an error toast.
 */
package com.velnetia.omocam.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.velnetia.omocam.demo.BaseActivity
import com.velnetia.omocam.net.ApiService
import okhttp3.FormBody
import kotlin.concurrent.thread

object PayUtils {

    suspend fun pay(context: BaseActivity, type: String, amount: String) {
        val apiService = ApiService.createService(context)
        val request = FormBody.Builder().apply {
            add("type", type)
            add("amount", amount)
        }.build()

        val response = apiService.getAlipayOrder(
            request,
            "Bearer ${SPUtil.token}"
        )

        if (!response.isSuccessful) {
            Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show()
            return
        }

        // A missing body gives null here, which also differs from "00000" and ends the call.
        if (response.body()?.code != "00000") {
            Toast.makeText(context, response.body()?.message, Toast.LENGTH_SHORT).show()
            return
        }

        val orderStr = response.body()?.result?.orderStr

        val activity = context
        val handler = Handler(Looper.getMainLooper()) { msg ->
            val resultMap = msg.obj as Map<*, *>
            if (resultMap["resultStatus"] == "9000") {
                Toast.makeText(activity, "付款成功", Toast.LENGTH_SHORT).show()
                SPUtil.isVip = true
                activity.finish()
            } else {

                var errorMessage = ""
                try {
                    // The memo field is used first. If it is empty, the code reads
                    // result.alipay_trade_app_pay_response.sub_msg. Any cast failure along that
                    // path is logged, and the finally block then falls back to the generic
                    // message.
                    errorMessage = resultMap["memo"]?.toString() ?: ""

                    if (errorMessage.isEmpty()) {
                        errorMessage = (resultMap["result"] as Map<*, *>)["alipay_trade_app_pay_response"].let { it as Map<*, *> }["sub_msg"]
                            ?.toString() ?: ""
                    }
                } catch (e: Exception) {
                    Logger.e("PayUtils", "alipay failed: ${e.message}", e)
                } finally {
                    if (errorMessage.isEmpty()) {
                        errorMessage = "发生未知错误"
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
            // Returning true tells the Handler that the message was handled.
            true
        }

        // payV2 blocks, so it runs off the main thread
        thread {
            val result = PayTask(activity).payV2(orderStr, true)
            Message().apply {
                what = 1
                obj = result
            }.also {
                handler.sendMessage(it)
            }
        }
    }

}
