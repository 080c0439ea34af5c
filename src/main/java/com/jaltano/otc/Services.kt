/*
 * Retrofit interface that declares the JSON calls for trade ads, orders, payments, profile, asset
 * transfers and complaints. Each method returns a Call that has not yet run, and the caller
 * executes or enqueues it. Each response body parses into OTCApiData wrapping a model type.
 * Relative paths resolve against the Retrofit base URL. Methods that take @Url use the address
 * passed in. Request bodies are the input classes, serialized by the configured converter.
 */
package com.jaltano.otc

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface Services {

    /**
     * Create and update send the same PublishAds body and differ only in HTTP verb and path.
     */
    @POST("v2/trade/create")
    fun publishMerchantsAds(@Body input: PublishAds): Call<OTCApiData<Any>>

    @PUT("v2/trade/update")
    fun editMerchantsAds(@Body input: PublishAds): Call<OTCApiData<Any>>

    @PUT("v2/trade/status/change")
    fun changeMerchantsAdsStatus(@Body input: ChangeMerchantsStatus): Call<OTCApiData<Any>>

    /**
     * Lists the caller's own ads. Every argument is a required query value, so Retrofit always
     * appends all five, with page and size driving paging.
     */
    @GET("v2/trade/list")
    fun getMerchantsAds(
            @Query("type") type: String,
            @Query("token_type") tokenType: String,
            @Query("status") status: Int,
            @Query("page") page: Int,
            @Query("size") size: Int
    ): Call<OTCApiData<OTCMerchantsAdsResult>>

    @GET("v2/trade/list/all")
    fun getAds(
            @Query("page") page: Int,
            @Query("size") size: Int,
            @Query("token_type") tokenType: String,
            @Query("type") type: String,
            @Query("payment") payment: String,
            @Query("cid") cid: String,
            @Query("currency") currency: String
    ): Call<OTCApiData<OTCAdsResult>>

    /**
     * cryptoCurrency and fiatCurrency default to null. Retrofit drops null query values, so
     * callers that omit them send only type, token_type and currency.
     */
    @GET("v2/trade/lightning/exchange")
    fun getONETradeAdList(
            @Query("type") type: String,
            @Query("token_type") tokenType: String,
            @Query("crypto_currency") cryptoCurrency: String? = null,
            @Query("fiat_currency") fiatCurrency: String? = null,
            @Query("currency") currency: String
    ): Call<OTCApiData<List<OTCExchange>>>

    @GET
    fun getAssetInfo(@Url url: String): Call<OTCApiData<OTCAssetInfo>>

    @GET("v2/user/profile/summary")
    fun getUserSummary(): Call<OTCApiData<OTCUserSummary>>

    @GET("v2/other/user/profile/summary")
    fun getOTCOtherSummary(@Query("cid") cid: String): Call<OTCApiData<OTCOtherSummary>>

    @GET("v2/user/profile/trade/summary")
    fun getOTCSummary(@Query("cid") cid: String): Call<OTCApiData<OTCSummaryData>>

    @GET("v2/user/profile/quota")
    fun getOTCTradeQuota(): Call<OTCApiData<OTCTradeLimit>>

    @GET("v2/trade/price/refer")
    fun getONETradeAssetReferPrice(
            @Query("type") type: String,
            @Query("token_type") tokenType: String,
            @Query("currency") currency: String
    ): Call<OTCApiData<ONETradeAssetReferPrice>>

    @GET("v2/trade/lightning/range")
    fun getONETradePriceRange(
            @Query("type") type: String,
            @Query("token_type") tokenType: String
    ): Call<OTCApiData<ONETradePriceRange>>

    /**
     * The token is sent as a query parameter in the URL.
     */
    @GET("v2/user/login/sync")
    fun getLoginStatus(@Query("token") token: String): Call<OTCApiData<OTCLoginStatus>>

    @POST("v2/order/buy/create")
    fun createBuyOrder(@Body input: CreateBuyOrderInput): Call<OTCApiData<OTCOrder>>

    @POST("v2/order/sell/create")
    fun createSellOrder(@Body input: CreateSellOrderInput): Call<OTCApiData<OTCOrder>>

    /**
     * pair fills the path segment. Retrofit URL-encodes path values by default, so a slash inside
     * pair is escaped and does not add a segment.
     */
    @GET("v2/candle/{pair}")
    fun getONETradeCandleData(
            @Path("pair") pair: String,
            @Query("period") period: Int,
            @Query("limit") limit: Int
    ): Call<OTCApiData<List<ONETradeCandle>>>

    /**
     * The fixed order_type and time_type parameters stay in the path, and Retrofit appends page,
     * size and order_status after them.
     */
    @GET("v2/order/search?order_type=3&time_type=0")
    fun getOrders(
            @Query("page") page: Int,
            @Query("size") size: Int,
            @Query("order_status") orderStatus: Int
    ): Call<OTCApiData<OTCOrdersResult>>

    /**
     * orderSerial fills the path, and is_extra=1 is always sent with it.
     */
    @GET("v2/order/detail/{orderSerial}?is_extra=1")
    fun getOrderDetail(@Path("orderSerial") orderSerial: String): Call<OTCApiData<OTCOrder>>

    @PUT("v2/order/payment/confirm")
    fun orderHasPaid(@Body input: CreateOrderHasPaidInput): Call<OTCApiData<OTCOrder>>

    @PUT("v2/order/deliver")
    fun releaseToken(@Body input: CreateReleaseTokenInput): Call<OTCApiData<Any>>

    @PUT("v2/order/cancel")
    fun cancelOrder(@Body input: CreateCancelOrderInput): Call<OTCApiData<Any>>

    /**
     * Unlike the other paged calls, size comes before page here, so positional callers must pass
     * them in this order.
     */
    @GET("v2/user/payment/list")
    fun getGather(@Query("size") size: Int, @Query("page") page: Int): Call<OTCApiData<OTCGatherResult>>

    @GET("v2/user/payment/get/{id}")
    fun getPaymentTypeDetail(@Path("id") id: String): Call<OTCApiData<Gather>>

    @POST("v2/user/payment/add")
    fun addPayment(@Body input: CreateAddPaymentInput): Call<OTCApiData<Any>>

    /**
     * Edit reuses the add body and takes the target id in the path, as the status switch below
     * does.
     */
    @PUT("v2/user/payment/edit/{id}")
    fun editPayment(@Path("id") id: String, @Body input: CreateAddPaymentInput): Call<OTCApiData<Any>>

    @PUT("v2/user/payment/switch/{id}")
    fun changePaymentStatus(@Path("id") id: String, @Body input: CreatePaymentEnableInput): Call<OTCApiData<Any>>

    @GET
    fun getPaymentImage(@Url url: String): Call<OTCApiData<OTCPaymentImage>>

    @POST("v2/user/profile/init")
    fun initName(@Body input: CreateInitNameInput): Call<OTCApiData<Any>>

    @GET("v2/user/asset/list")
    fun getAccounts(): Call<OTCApiData<OTCAccountApiResult>>

    @POST("v2/sms/send")
    fun sendSMSCode(@Body input: CreateSendSMSCodeInput): Call<OTCApiData<Any>>

    @GET("v2/user/profile/name/get")
    fun getRealName(): Call<OTCApiData<OTCRealName>>

    @POST("v2/user/asset/transfer")
    fun transfer(@Body input: CreateOTCTransferInput): Call<OTCApiData<Any>>

    @GET("v2/user/asset/transfer/history")
    fun getTransferHistory(
            @Query("page") page: Int,
            @Query("size") size: Int,
            @Query("currency") currency: String
    ): Call<OTCApiData<TransferHistoryResult>>

    /**
     * The response maps to PublishAdsAssetPrice, whose per-coin lists are keyed BTC, ETH, EOS and
     * USDT.
     */
    @GET("v2/xn/asset/price")
    fun getPublishAdsAssetPrice(): Call<OTCApiData<PublishAdsAssetPrice>>

    @POST("v2/complain/create")
    fun createComplain(@Body input: CreateComplainInput): Call<OTCApiData<Any>>

    @GET("v2/complain/reasons")
    fun getComplainReason(): Call<OTCApiData<List<OTCComplainReason>>>

}
