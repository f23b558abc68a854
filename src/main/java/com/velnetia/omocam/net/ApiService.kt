/*
 * Declares the backend endpoints as suspend functions that Retrofit implements, each returning the
 * raw Response around a BaseResult so callers can check the HTTP code themselves. createService
 * stores the context weakly, then builds an OkHttpClient and Retrofit instance through
 * RetrofitUtil. ErrorInterceptor reads that context later to show the login dialog on a 401, so
 * the prompt only appears if createService was given a context that is still alive.
 */
package com.velnetia.omocam.net

import android.content.Context
import com.velnetia.omocam.entity.Link
import com.velnetia.omocam.entity.Member
import com.velnetia.omocam.entity.Order
import com.velnetia.omocam.entity.Popup
import com.velnetia.omocam.entity.Price
import com.velnetia.omocam.entity.Token
import com.velnetia.omocam.entity.Update
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import java.lang.ref.WeakReference

interface ApiService {
    /**
     * The token argument is sent verbatim as the Authorization header value, and nothing here adds
     * a prefix to it.
     */
    @POST("/redeem/check")
    suspend fun checkRedeem(
        @Body body: RequestBody,
        @Header("Authorization") token: String,
    ): Response<BaseResult<Int>>

    @POST("/redeem/collect")
    suspend fun collectRedeem(
        @Body body: RequestBody,
        @Header("Authorization") token: String,
    ): Response<BaseResult<Int>>

    @POST("/v1/alipay/order")
    suspend fun getAlipayOrder(
        @Body body: RequestBody,
        @Header("Authorization") token: String,
    ): Response<BaseResult<Order>>

    @POST("/auth/code")
    suspend fun getCode(@Body body: RequestBody): Response<BaseResult<String>>

    @GET("/link")
    suspend fun getLink(): Response<BaseResult<Link>>

    @GET("/popup")
    suspend fun getPopups(): Response<BaseResult<List<Popup>>>

    @GET("/price")
    suspend fun getPrice(@Header("Authorization") token: String): Response<BaseResult<List<Price>>>

    @GET("/version/android/latest")
    suspend fun getUpdateInfo(): Response<BaseResult<Update>>

    @GET("/auth/member")
    suspend fun getUserInfo(@Header("Authorization") token: String): Response<BaseResult<Member>>

    @POST("/auth/login")
    suspend fun login(@Body body: RequestBody): Response<BaseResult<Token>>

    companion object {
        // Each createService call overwrites this, so only the latest context is reachable, and
        // because the reference is weak, get() returns null once that context is collected.
        var contextRef: WeakReference<Context?>? = null
        // Every call builds a fresh OkHttpClient and Retrofit instance rather than reusing one.
        fun createService(context: Context?): ApiService {
            contextRef = WeakReference(context)
            return RetrofitUtil.createRetrofit(
                RetrofitUtil.createOkHttpClient()
            ).create(ApiService::class.java)
        }
    }

}
