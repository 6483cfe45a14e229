/*
 * Builds a Retrofit client that parses with Gson, returns RxJava 2 types, logs full bodies and
 * adds a bearer token from MMKV to each request. Callers take a client from instance() and then
 * call create() for a service interface.
 */
package com.calneto.wyc.driver.net

import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RRetrofit private constructor() {
    private val retrofit: Retrofit

    companion object {
        /**
         * Each call makes a new RRetrofit, so a fresh Retrofit and OkHttpClient are built every
         * time.
         */
        fun instance(): RRetrofit {
            return RRetrofit()
        }
    }

    init {
        retrofit = Retrofit.Builder()
                .baseUrl(Api.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().apply {
                            level = HttpLoggingInterceptor.Level.BODY
                        })
                        // Attaches the stored user token to every request
                        .addNetworkInterceptor {
                            // The token is read again on each request, so a newly saved token
                            // applies without building a new client.
                            it.proceed(it.request().newBuilder().addHeader("Authorization","Bearer ${MMKV.defaultMMKV().decodeString("user_token", "")}").build()) }
                        .build())
                .build()
    }

    fun <T> create(clazz: Class<T>): T {
        return retrofit.create(clazz)
    }

}
