/*
 * Declares the exchange REST endpoints as a Retrofit interface. Each method maps to an HTTP verb
 * and a path relative to the base URL, and returns a Call that sends nothing until it is executed
 * or enqueued. Request bodies and responses are the Gson-mapped data classes of this package, and
 * each path placeholder is filled from the matching @Path argument.
 */
package com.jaltano.basefex

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface Services {
    @POST("orders/profit")
    fun getStopLossProfit(@Body profit: StopLossProfitInput): Call<StopLossProfit>

    @POST("orders/stop")
    fun changeStopLoss(@Body profit: StopLossInput): Call<ChangeStopLossResult>

    @POST("orders/cost")
    fun getCost(@Body input: CostInput): Call<Cost>

    @GET("symbols")
    fun getSymbols(): Call<List<com.jaltano.basefex.Symbol>>

    @GET("instruments")
    fun getInstruments(): Call<List<com.jaltano.basefex.Instrument>>

    @GET("accounts")
    fun getPositionAccounts(): Call<List<com.jaltano.basefex.PositionAccount>>

    @POST("positions/{symbol}/margin/estimation")
    fun getEstimation(@Path("symbol") symbol: String, @Body input: EstimationInput): Call<Estimation>

    /**
     * The path joins two placeholders in one segment with an @, so type A and symbol B give
     * candlesticks/A@B/history; this overload selects by a from and to range.
     */
    @GET("candlesticks/{type}@{symbol}/history")
    fun getCandlesticks(
            @Path("type") type: String,
            @Path("symbol") symbol: String,
            @Query("from") from: String,
            @Query("to") to: String
    ): Call<List<com.jaltano.basefex.CandleStick>>

    /**
     * Same endpoint as the overload above, but it asks for a limit count instead of a time range.
     */
    @GET("candlesticks/{type}@{symbol}/history")
    fun getCandlesticks(
            @Path("type") type: String,
            @Path("symbol") symbol: String,
            @Query("limit") limit: Int
    ): Call<List<com.jaltano.basefex.CandleStick>>

    @PUT("positions/{symbol}/margin")
    fun changeMargin(
            @Path("symbol") symbol: String,
            @Body input: com.jaltano.basefex.MarginInput
    ): Call<com.jaltano.basefex.MarginResult>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null price sends only size.
     */
    @DELETE("positions/{symbol}")
    fun closePosition(
        @Path("symbol") symbol: String,
        @Query("price") price: String?,
        @Query("size") size: String
    ): Call<Any>

    @POST("positions/{symbol}/pnl/estimation")
    fun getPNL(@Path("symbol") symbol: String, @Body input: com.jaltano.basefex.ClosePositionPNLInput): Call<com.jaltano.basefex.ClosePositionPNL>

    @GET("orders/opening")
    fun getOrdersOpening(
            @Query("symbol") symbol: String?,
            @Query("id") id: String?,
            @Query("limit") limit: Int
    ): Call<List<com.jaltano.basefex.OrdersOpening>>

    /**
     * Called with no argument, the default null symbol means no symbol query parameter is sent.
     */
    @GET("orders/opening/count")
    fun getOrdersOpeningCount(@Query("symbol") symbol: String? = null): Call<Count>

    @GET("orders")
    fun getOrders(
            @Query("symbol") symbol: String?,
            @Query("id") id: String?,
            @Query("status") status: String?,
            @Query("limit") limit: Int
    ): Call<List<com.jaltano.basefex.OrdersOpening>>

    @GET("orders/count")
    fun getOrdersCount(@Query("status") status: String): Call<Count>

    @GET("orders/{id}")
    fun getOrderDetail(@Path("id") id: String): Call<com.jaltano.basefex.OrdersOpening>

    /**
     * The response type is Any, so Gson reads the body into a generic value rather than a model
     * class.
     */
    @POST("orders")
    fun createOrder(@Body input: com.jaltano.basefex.OrderInput): Call<Any>

    @DELETE("orders/{id}")
    fun deleteOrder(
            @Path("id") id: String
    ): Call<Unit>

    @DELETE("orders")
    fun deleteAllOrders(
            @Query("symbol") symbol: String?
    ): Call<Unit>

    /**
     * The order id goes out under the hyphenated key order-id, separate from the plain id
     * parameter; null filters are dropped from the URL.
     */
    @GET("trades")
    fun getTrades(
            @Query("symbol") symbol: String?,
            @Query("side") side: String?,
            @Query("order-id") orderId: String?,
            @Query("id") id: String?,
            @Query("limit") limit: Int
    ): Call<List<com.jaltano.basefex.Trade>>

    @PUT("positions/{symbol}/risk-limit")
    fun changeRiskLimit(
            @Path("symbol") symbol: String,
            @Body riskLimit: RiskLimitInput
    ): Call<Unit>

    @GET("spec/{symbol}")
    fun getSpec(@Path("symbol") symbol: String): Call<com.jaltano.basefex.Spec>

    /**
     * The same ProfitEstimation type is sent and returned, so the reply can fill price, pnl and
     * pnlRate.
     */
    @POST("profits/estimation")
    fun getProfitEstimation(@Body profitEstimation: ProfitEstimation): Call<ProfitEstimation>

    @GET("positions/adl-ranking")
    fun getAllADLRanking(): Call<List<com.jaltano.basefex.ADLRanking>>

    @GET("positions/{symbol}/adl-ranking")
    fun getADLRanking(@Path("symbol") symbol: String): Call<com.jaltano.basefex.ADLRanking>
}
