/*
 * Declares the Retrofit endpoints as generic verbs that take the target path at call time through
 * @Url, so one interface serves every route. Each call returns the raw ResponseBody inside a
 * Flowable and leaves parsing to the caller.
 */
package com.calneto.wyc.driver.net

import io.reactivex.Flowable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {
    @GET
    fun get(@Url url: String, @QueryMap map: Map<String, @JvmSuppressWildcards String> = emptyMap()): Flowable<ResponseBody>

    @FormUrlEncoded
    @POST
    fun post(@Url url: String, @FieldMap map: Map<String, @JvmSuppressWildcards String>): Flowable<ResponseBody>

    @FormUrlEncoded
    @PUT
    fun put(@Url url: String, @FieldMap map: Map<String, @JvmSuppressWildcards String>): Flowable<ResponseBody>

    @DELETE
    fun delete(@Url url: String, @QueryMap map: Map<String, @JvmSuppressWildcards String>): Flowable<ResponseBody>

    @Multipart
    @POST
    fun uploadFile(@Url url: String, @Part file: List<MultipartBody.Part>): Flowable<ResponseBody>

    @POST
    fun post(@Url url: String, @Body data: RequestBody): Flowable<ResponseBody>

}
