/*
 * Builds one OkHttpClient and one Gson when the object is first used, and returns those same
 * instances to every caller of the getters.
 */
package com.selviLix.android.api.services

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object BoltOkHttpClientBuilder {

    private val okhttpInstance = createOkHttpClient()
    private val gsonInstance = Gson()

    private fun createOkHttpClient(): OkHttpClient {

        // The connect and read timeouts are each 30 seconds; the write timeout keeps the builder
        // default.
        return OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder().build()
                )
            }
            .build()
    }

    fun getOkhttpInstance(): OkHttpClient {
        return okhttpInstance
    }

    fun getGsonInstance(): Gson {
        return gsonInstance
    }
}
