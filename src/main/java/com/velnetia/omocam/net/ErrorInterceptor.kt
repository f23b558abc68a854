/*
 * Turns network results into responses the caller can always inspect. A 401 logs the user out and
 * prompts a new login. Each body is read fully and re-wrapped, and any exception becomes a
 * synthetic code 999 response instead of being thrown.
 */
package com.velnetia.omocam.net

import com.velnetia.omocam.demo.SetLoginAction
import com.velnetia.omocam.demo.VipResponseHandler
import com.velnetia.omocam.utils.Logger
import com.velnetia.omocam.utils.SPUtil
import com.velnetia.omocam.view.LoginDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response

class ErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            val response = chain.proceed(chain.request())
            val code = response.code()
            if (code == 401) {
                Logger.d("ErrorInterceptor", "Received HTTP 401 response")
                // Session expired: clear the login and ask the user to sign in again
                SPUtil.logout()
                ApiService.contextRef?.get()?.apply {
                    // The interceptor runs off the main thread, so the dialog is launched on Main,
                    // and this scope is not tied to any lifecycle.
                    CoroutineScope(Dispatchers.Main).launch {
                        LoginDialog.show(this@apply, SetLoginAction, VipResponseHandler)
                    }
                }
            }
            // The body is read here, so hand on a fresh copy of it
            return response.newBuilder()
                .body(response.body()!!.string().toResponseBody(response.body()?.contentType()))
                .build()
        } catch (e: java.lang.Exception) {
            Logger.e("ErrorInterceptor", "intercept: ${e.message}", e)
            // For a connect timeout, the caller gets code 999 with the exception message as status
            // text. The body holds the exception's toString in braces, so Retrofit returns a
            // non-2xx Response instead of throwing.
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(999)
                .message(e.message.toString())
                .body("{${e}}".toResponseBody())
                .build()
        }
    }
}
