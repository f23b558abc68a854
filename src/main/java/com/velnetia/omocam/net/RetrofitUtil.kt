/*
 * Builds the networking stack that ApiService.createService uses. It pairs an OkHttpClient with
 * fixed timeouts, full-body logging and ErrorInterceptor with a Retrofit instance that parses JSON
 * through a default Gson.
 */
package com.velnetia.omocam.net

import com.google.gson.GsonBuilder
import com.velnetia.omocam.utils.HttpLoggerProxy
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitUtil {
    private val baseTestUrl = "https://test.api.example"
    private val baseProductUrl = "https://api.example"

    fun createRetrofit(
        okHttpClient: OkHttpClient,
    ): Retrofit {
        // The omocam.api.url system property is used when set, otherwise the production base URL.
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(System.getProperty("omocam.api.url") ?: baseProductUrl) // set only to reach the local API stand-in
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
    }

    fun createOkHttpClient(): OkHttpClient {
        // Logging is added first, so it wraps ErrorInterceptor and logs whatever that returns,
        // including code 999 responses built from exceptions.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor(HttpLoggerProxy).setLevel(HttpLoggingInterceptor.Level.BODY))
            .addInterceptor(ErrorInterceptor())
            .build()
    }
}
