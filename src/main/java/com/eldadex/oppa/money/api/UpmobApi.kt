/*
 * Declares the backend HTTP calls as a Retrofit interface, plus a factory that builds the client.
 * Factory.create sets up Retrofit with a Gson converter for response bodies and an RxJava2
 * adapter, so each method returns an Observable that sends one form-encoded POST when subscribed
 * and emits the parsed body or an error. Every call sends token2 and app_new, and most also send
 * google_user_id. app_new defaults to Define.APP_NEW, so Kotlin callers usually leave it out.
 * Several endpoints share the OrdersToPerform response type.
 */
package com.eldadex.oppa.money.api

import com.eldadex.oppa.money.Define
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface UpmobApi {

    companion object Factory {
        /**
         * Builds a new Retrofit client on each call, so keeping the returned instance avoids
         * rebuilding it per request. The base URL comes from the upmob.api.url system property, or
         * the built-in default if the property is unset. Retrofit throws if the base URL does not
         * end in '/', so an override must keep the trailing slash, since ".../api/" plus
         * "getOrder" resolves to ".../api/getOrder". With RxJava2CallAdapterFactory.create(), each
         * request runs on the thread that subscribes.
         */
        fun create(): UpmobApi = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("upmob.api.url", "https://backend.example/api/"))
                .build()
                .create(UpmobApi::class.java)
    }

    /**
     * Unlike most calls here, this one sends no device_id. Gson parses the reply into MyInfoModel.
     */
    @POST("getMyInfoEmployer")
    @FormUrlEncoded
    fun getMyInfoEmployer(@Field("google_user_id") google_user_id: String,
                          @Field("type_os") type_os : String,
                          @Field("token2") token2 :String,
                          @Field("app_new") app_new : Int = Define.APP_NEW): Observable<MyInfoModel>

    /**
     * Ten of the eleven form fields are Strings. app_new is an Int, which Retrofit writes as its
     * decimal text. The reply is parsed as OrdersToPerform.
     */
    @POST("registerEmployer")
    @FormUrlEncoded
    fun registerEmployer(@Field("timestamp") timestamp: String,
                         @Field("token_google") token_google: String,
                         @Field("device_id") device_id: String,
                         @Field("type_os") type_os: String,
                         @Field("promo_id") promo_id: String,
                         @Field("nick_name") nick_name: String,
                         @Field("photo_url") photo_url: String,
                         @Field("is_old_employer") is_old_employer: String,
                         @Field("google_user_id") google_user_id: String,
                         @Field("token2") token2 :String,
                         @Field("app_new") app_new : Int = Define.APP_NEW
    ): Observable<OrdersToPerform>

    /**
     * The Kotlin parameter token_google is sent under the form name google_user_id, so the server
     * reads it as the user id. count_opponents_apps is encoded as text, so 3 is sent as
     * count_opponents_apps=3.
     */
    @POST("getOrdersToPerfom")
    @FormUrlEncoded
    fun getOrdersToPerfom(@Field("google_user_id") token_google: String,
                          @Field("device_id") device_id: String,
                          @Field("type_os") type_os: String,
                          @Field("version_os") version_os: String,
                          @Field("app_version") app_version: String,
                          @Field("count_opponents_apps") count_opponents_apps: Int,
                          @Field("token2") token2 :String,
                          @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<OrdersToPerform>

    /**
     * Uses the same identity fields as getOrdersToPerfom but without version_os and
     * count_opponents_apps. The reply is parsed as OrdersToPerfomeYoutube.
     */
    @POST("getOrdersToPerfomYoutube")
    @FormUrlEncoded
    fun getOrdersToPerfomYoutube(@Field("google_user_id") token_google: String,
                                 @Field("device_id") device_id: String,
                                 @Field("type_os") type_os: String,
                                 @Field("app_version") app_version: String,
                                 @Field("token2") token2 :String,
                                 @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<OrdersToPerfomeYoutube>

    /**
     * order_id selects the order, and token_google is sent as google_user_id. Only this call,
     * registerEmployer and getPayments also send a timestamp.
     */
    @POST("readyToPerfom")
    @FormUrlEncoded
    fun readyToPerfom(
            @Field("timestamp") timestamp: String,
            @Field("order_id") order_id : String,
            @Field("google_user_id") token_google: String,
            @Field("device_id") device_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW
    ): Observable<OrdersToPerform>

    @POST("startPerfom")
    @FormUrlEncoded
    fun startPerfom(
            @Field("order_id") order_id: String,
            @Field("google_user_id") token_google: String,
            @Field("device_id") device_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW
    ): Observable<OrdersToPerform>

    /**
     * Differs from startPerfom by also sending type_os and by parsing the reply as
     * OrdersToPerfomeYoutube.
     */
    @POST("startPerfomYoutube")
    @FormUrlEncoded
    fun startPerfomYoutube(
            @Field("order_id") order_id: String,
            @Field("google_user_id") token_google: String,
            @Field("device_id") device_id: String,
            @Field("type_os") type_os: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<OrdersToPerfomeYoutube>

    @POST("perfomThirdDay")
    @FormUrlEncoded
    fun perfomThirdDay(@Field("order_id") order_id: String,
                       @Field("google_user_id") token_google: String,
                       @Field("device_id") device_id: String,
                       @Field("token2") token2 :String,
                       @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<OrdersToPerform>

    @POST("perfomReview")
    @FormUrlEncoded
    fun perfomReview(
                   @Field("order_id") order_id: String,
                   @Field("google_user_id") token_google: String,
                   @Field("device_id") device_id: String,
                   @Field("token2") token2 :String,
                   @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<OrdersToPerform>

    @FormUrlEncoded
    @POST("getOrder")
    fun getOrder(
            @Field("google_user_id") google_user_id: String,
            @Field("order_id") order_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<NeedPush>

    /**
     * The only call without google_user_id, so the prices are requested by order_id alone.
     */
    @FormUrlEncoded
    @POST("getPriceConfig")
    fun getPriceConfig(
            @Field("order_id") order_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<PricesModel>

    @FormUrlEncoded
    @POST("perfomGoodReviewTop")
    fun perfomGoodReviewTop(
            @Field("order_id") order_id: String,
            @Field("google_user_id") token_google: String,
            @Field("device_id") device_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<OrdersToPerform>

    /**
     * purse, amount, currency and time are sent as plain strings with no formatting applied, so
     * they reach the server exactly as the caller wrote them.
     */
    @FormUrlEncoded
    @POST("getPayments")
    fun getPayments(@Field("timestamp") timestamp: String,
            @Field("google_user_id") google_user_id: String,
                    @Field("purse") purse : String,
                    @Field("amount") amount : String,
                    @Field("currency") currency : String,
                    @Field("device_id") device_id: String,
                    @Field("time") time : String,
                    @Field("token2") token2 :String,
                    @Field("app_new") app_new : Int = Define.APP_NEW
    ): Observable<OrdersToPerform>

    @FormUrlEncoded
    @POST("getPayHistory")
    fun getPayHistory(
            @Field("google_user_id") google_user_id: String,
            @Field("device_id") device_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<PayHistory>


    /**
     * Replies are parsed into ReferalsModel. For every method here, a non-2xx status reaches
     * subscribers as an HttpException in onError.
     */
    @FormUrlEncoded
    @POST("getMyFriends")
    fun getMyFriends(
            @Field("google_user_id") google_user_id: String,
            @Field("token2") token2 :String,
            @Field("app_new") app_new : Int = Define.APP_NEW

    ): Observable<ReferalsModel>
}
