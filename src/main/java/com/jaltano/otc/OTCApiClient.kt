/*
 * A singleton implementing OTCApi that turns each interface method into a blocking Retrofit call
 * to the OTC host and unwraps the reply. Two Retrofit services share one OkHttp setup from
 * okHttpClient: the main one is bounded by the configured call timeout, and the upload one by
 * 60-second connect, read and write timeouts. Each request on both clients passes an interceptor
 * that resets Authorization, X-DEVICE-ID and User-Agent from JaltanoConfig and trims non-200 OTC
 * envelopes to status and msg. handleRspSync then returns the envelope's data when HTTP succeeds
 * and status is 200, and otherwise throws OTCApiException.
 */
package com.jaltano.otc

import com.datadog.android.DatadogEventListener
import com.datadog.android.DatadogInterceptor
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation
import com.jaltano.Ipv4FirstDns
import com.jaltano.JaltanoConfig
import com.jaltano.model.LoginRequest
import com.jaltano.model.OtcPaymentAccount
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * OTC API 客户端实现
 */
object OTCApiClient : OTCApi {

    /**
     * Must stay declared above services and uploadServices, because object properties initialize
     * top to bottom and building them reaches this logger through okHttpClient; BODY level logs
     * headers and bodies of requests and responses.
     */
    private val HTTP_LOGGER = HttpLoggingInterceptor().apply { this.level = HttpLoggingInterceptor.Level.BODY }
    /**
     * Both services are built once, when the object first loads, so config values read while
     * building (OTC host, timeout) are fixed from then on.
     */
    private val services = initService()
    private val uploadServices = initUploadService()

    /**
     * Returns a new builder on each call, so each service can add its own timeouts without
     * affecting the other. Application interceptors run in the order added (Datadog, header
     * rewriter, config logger, debug logger), so both loggers see the rewritten headers, while
     * Datadog sees the response after processOTCRsp has trimmed it.
     */
    private fun okHttpClient(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .apply {
                dns(Ipv4FirstDns())

                addInterceptor(DatadogInterceptor())
                addInterceptor { chain ->
                    val request = chain.request()
                    val builder = request.newBuilder()
                    // Removing before adding leaves at most one value for each header, replacing
                    // whatever a service method or earlier interceptor set.
                    builder.removeHeader("Authorization")
                    builder.removeHeader("User-Agent")
                    // With a blank OTC token, no Authorization header is sent at all.
                    if (!JaltanoConfig.getOtcToken().isNullOrBlank()) {
                        builder.addHeader("Authorization", "Bearer ${JaltanoConfig.getOtcToken()}")
                    }
                    if (!JaltanoConfig.getDeviceId().isNullOrBlank()) {
                        // The non-null assertion relies on getDeviceId returning the same value it
                        // returned in the blank check just above.
                        builder.addHeader("X-DEVICE-ID", JaltanoConfig.getDeviceId()!!)
                    }
                    builder.addHeader("User-Agent", JaltanoConfig.getUserAgent())
                    val rewrittenRequest = builder.build()
                    // The downstream response is filtered through processOTCRsp before it travels
                    // back up, so Datadog and Retrofit both receive the trimmed body on failures.
                    processOTCRsp(chain.proceed(rewrittenRequest))
                }

                // Added after the header rewriter, so this optional interceptor sees the request
                // with the final auth and device headers.
                JaltanoConfig.getLoggingInterceptor()?.let {
                    addInterceptor(it)
                }
                if (JaltanoConfig.isDebugMode()) {
                    addInterceptor(HTTP_LOGGER)
                }

                eventListenerFactory(DatadogEventListener.Factory())
            }
    }

    private fun initService(): Services {
        val client = okHttpClient()
            .apply {
                // The call timeout is taken in milliseconds and covers the whole call: DNS,
                // connect, writing the request and reading the response.
                callTimeout(JaltanoConfig.getTimeout(), TimeUnit.MILLISECONDS)
            }

        // Retrofit requires the base URL to end with "/"; relative service paths resolve under
        // /api/otc/ on the OTC host.
        val retrofit = Retrofit.Builder()
            .baseUrl("${JaltanoConfig.getScheme()}://${JaltanoConfig.getOtcHost()}/api/otc/")
            .client(NBSOkHttp3Instrumentation.builderInit(client))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // Services is a Retrofit interface; each of its methods returns a Call that handleRspSync
        // executes.
        return retrofit.create(Services::class.java)
    }

    private fun initUploadService(): UploadServices {
        val client = okHttpClient()
            .apply {
                // No call timeout is set here, so each phase of an upload gets 60 seconds on its
                // own, and the whole transfer can run longer than the configured limit the main
                // service uses.
                readTimeout(60, TimeUnit.SECONDS)
                connectTimeout(60, TimeUnit.SECONDS)
                writeTimeout(60, TimeUnit.SECONDS)
            }

        // Uses the same base URL as the main service, so upload paths also resolve under
        // /api/otc/.
        val retrofit = Retrofit.Builder()
            .client(NBSOkHttp3Instrumentation.builderInit(client))
            .baseUrl("${JaltanoConfig.getScheme()}://${JaltanoConfig.getOtcHost()}/api/otc/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(UploadServices::class.java)
    }

    /**
     * 获取 OTC 账户列表
     *
     * @return OTC 的账户数据
     */
    override fun getAccounts(): List<IOTCAccount> {
        // The reply holds one field per asset; each non-null one has its name set in place and is
        // added in the fixed order USDT, BTC, ETH, EOS, so missing assets are skipped and the list
        // can be empty.
        val ret = handleRspSync(services.getAccounts())
        val accountList = mutableListOf<IOTCAccount>()

        ret.usdt?.let {
            it.name = "USDT"
            accountList.add(it)
        }
        ret.btc?.let {
            it.name = "BTC"
            accountList.add(it)
        }
        ret.eth?.let {
            it.name = "ETH"
            accountList.add(it)
        }
        ret.eos?.let {
            it.name = "EOS"
            accountList.add(it)
        }

        return accountList
    }

    override fun getLoginStatus(token: String): OTCLoginStatus {
        return handleRspSync(services.getLoginStatus(token))
    }

    override fun getTransferHistory(page: Int, count: Int, asset: String): ITransferHistoryResult {
        return handleRspSync(services.getTransferHistory(page, count, asset))
    }

    override fun getAds(
        page: Int, count: Int, asset: String, type: String, payment: String, cid: String,
        currency: String
    ): IOTCAdsResult {
        return handleRspSync(services.getAds(page, count, asset, type, payment, cid, currency))
    }

    override fun initName(name: String) {
        // Methods returning Unit still go through handleRspSync, so a non-200 status surfaces as
        // OTCApiException; the returned data is discarded.
        handleRspSync(services.initName(CreateInitNameInput(name)))
    }

    override fun getOrders(page: Int, count: Int, status: Constants.OrderStatus): IOTCOrdersResult {
        // Only the enum's value goes on the wire, not its name.
        return handleRspSync(services.getOrders(page, count, status.value))
    }

    override fun getComplainReason(): List<IOTCComplainReason> {
        return handleRspSync(services.getComplainReason())
    }

    override fun uploadImage(file: File): IOTCUploadImageResult {
        val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
        val body = MultipartBody.Part.createFormData("img", file.name, requestFile)
        return handleRspSync(uploadServices.uploadImage(body))
    }

    override fun createComplain(order: String, reasonId: Int, detail: String?, pictures: String?) {
        handleRspSync(services.createComplain(CreateComplainInput(order, reasonId, detail, pictures)))
    }

    override fun createBuyOrder(
        adId: String, amount: String, cash: String, bu: Int?, prePaymentMethod: Int?
    ): IOTCOrder {
        return handleRspSync(
            services.createBuyOrder(
                CreateBuyOrderInput(
                    adId, amount, cash, bu, prePaymentMethod
                )
            )
        )
    }

    override fun getOrderDetail(orderSerial: String): IOTCOrder {
        return handleRspSync(services.getOrderDetail(orderSerial))
    }

    override fun cancelOrder(orderSerial: String) {
        handleRspSync(services.cancelOrder(CreateCancelOrderInput(orderSerial)))
    }

    override fun getPaymentImage(path: String): IOTCPaymentImage {
        return handleRspSync(services.getPaymentImage(path))
    }

    override fun orderHasPaid(orderSerial: String, paymentId: String): IOTCOrder {
        // paymentId is converted with toInt before any request, so a non-numeric id throws
        // NumberFormatException without reaching the server.
        return handleRspSync(services.orderHasPaid(CreateOrderHasPaidInput(orderSerial, paymentId.toInt())))
    }

    override fun getGather(size: Int, page: Int): IOTCGatherResult {
        return handleRspSync(services.getGather(size, page))
    }

    override fun getRealName(): IOTCRealName {
        return handleRspSync(services.getRealName())
    }

    override fun getUserSummary(): IOTCUserSummary {
        return handleRspSync(services.getUserSummary())
    }

    override fun uploadPaymentImage(base64: String): IOTCUploadImageResult {
        // The base64 image is sent through uploadServices, so it gets the 60-second phase timeouts
        // rather than the configured call timeout.
        return handleRspSync(uploadServices.uploadPaymentImage(CreateOTCPaymentImageInput(base64)))
    }

    override fun sendSMSCode(phone: String) {
        handleRspSync(services.sendSMSCode(CreateSendSMSCodeInput(phone)))
    }

    override fun addPayment(
        name: String,
        account: String,
        bankNumber: String,
        bankBranch: String,
        verifyCode: String,
        imagePath: String,
        taxNum: String,
        paymentType: OtcPaymentAccount.PaymentMethodType,
        verifyMethod: LoginRequest.TwoFaChannel
    ) {
        // CreateAddPaymentInput takes account before name, the reverse of this method's parameter
        // order; keep the positional order matching the constructor when editing.
        handleRspSync(
            services.addPayment(
                CreateAddPaymentInput(
                    account, name, bankNumber, bankBranch,
                    verifyCode, imagePath, taxNum, paymentType, verifyMethod
                )
            )
        )
    }

    override fun editPayment(
        id: String,
        name: String,
        account: String,
        bankNumber: String,
        bankBranch: String,
        verifyCode: String,
        imagePath: String,
        taxNum: String,
        paymentType: OtcPaymentAccount.PaymentMethodType,
        verifyMethod: LoginRequest.TwoFaChannel
    ) {
        // Same body as addPayment; the payment id is passed as its own argument beside the body.
        handleRspSync(
            services.editPayment(
                id,
                CreateAddPaymentInput(
                    account, name, bankNumber, bankBranch,
                    verifyCode, imagePath, taxNum, paymentType, verifyMethod
                )
            )
        )
    }

    override fun getPaymentTypeDetail(id: String): IOTCGather {
        return handleRspSync(services.getPaymentTypeDetail(id))
    }

    override fun createSellOrder(
        adId: String,
        amount: String,
        cash: String,
        pin: String,
        bu: Int?,
        prePayAccountId: String?
    ): IOTCOrder {
        return handleRspSync(services.createSellOrder(CreateSellOrderInput(adId, amount, cash, pin, bu, prePayAccountId)))
    }

    override fun releaseToken(orderNumber: String, pin: String) {
        handleRspSync(services.releaseToken(CreateReleaseTokenInput(orderNumber, pin)))
    }

    override fun changePaymentStatus(id: String, status: Int) {
        // The new status goes in the request body, while id is passed as its own argument.
        handleRspSync(services.changePaymentStatus(id, CreatePaymentEnableInput(status)))
    }

    override fun getAssetInfo(url: String): OTCAssetInfo {
        return handleRspSync(services.getAssetInfo(url))
    }

    override fun getOTCTradeQuota(): IOTCTradeLimit {
        return handleRspSync(services.getOTCTradeQuota())
    }

    override fun getOTCSummaryData(cid: String): IOTCSummaryData {
        return handleRspSync(services.getOTCSummary(cid))
    }

    override fun getOTCOtherSummaryData(cid: String): IOTCOtherSummary {
        return handleRspSync(services.getOTCOtherSummary(cid))
    }

    override fun getONETradeCandle(
        assetName: String,
        period: Constants.ONETradeCandlePeriod,
        currencyName: String,
        limit: Int
    ): List<IONETradeCandle> {
        // The pair symbol joins asset and currency with a hyphen, so asset USDT and currency CNY
        // query "USDT-CNY".
        return handleRspSync(services.getONETradeCandleData("$assetName-$currencyName", period.value, limit))
    }

    override fun getONETradeAssetReferPrice(
        type: Constants.ONETradeExchangeType,
        asset: String,
        currency: String
    ): IONETradeAssetReferPrice {
        // The side is inverted: a BUY sends "sell", and every other exchange type sends "buy".
        return handleRspSync(
            services.getONETradeAssetReferPrice(
                if (type == Constants.ONETradeExchangeType.BUY) "sell" else "buy",
                asset,
                currency
            )
        )
    }

    override fun getONETradeAdList(
        type: Constants.ONETradeExchangeType,
        asset: String,
        assetAmount: String?,
        fiatAmount: String?,
        currency: String
    ): List<OTCExchange> {
        // Same side inversion as getONETradeAssetReferPrice: BUY maps to "sell", anything else to
        // "buy".
        return handleRspSync(
            services.getONETradeAdList(
                if (type == Constants.ONETradeExchangeType.BUY) "sell" else "buy",
                asset,
                assetAmount,
                fiatAmount,
                currency
            )
        )
    }

    override fun getONETradePriceRange(type: Constants.ONETradeExchangeType, asset: String): IONETradePriceRange {
        // Same BUY-to-"sell" inversion as the other ONE trade queries.
        return handleRspSync(
            services.getONETradePriceRange(
                if (type == Constants.ONETradeExchangeType.BUY) "sell" else "buy",
                asset
            )
        )
    }

    override fun getMerchantsAds(
        type: String,
        asset: String,
        status: Int,
        page: Int,
        size: Int
    ): IOTCMerchantsAdsResult {
        return handleRspSync(services.getMerchantsAds(type, asset, status, page, size))
    }

    override fun changeMerchantsStatus(id: String, status: Int, type: Int) {
        handleRspSync(services.changeMerchantsAdsStatus(ChangeMerchantsStatus(id,status,type)))
    }

    override fun getPublishAdsAssetPrice(): IPublishAdsAssetPrice {
        return handleRspSync(services.getPublishAdsAssetPrice())
    }

    override fun publishAds(
        currency: String,
        id: String?,
        minPay: String,
        payment: String,
        platform: Int,
        price: String,
        rate: String,
        remark: String,
        showBm: String,
        showRefer: String,
        tokenType: String,
        totalAmount: String,
        type: String
    ) {
        // editAds builds an identical PublishAds from the same parameters; the two differ only in
        // the service method called.
        handleRspSync(services.publishMerchantsAds(
            PublishAds(
                currency,
                id,
                minPay,
                payment,
                platform,
                price,
                rate,
                remark,
                showBm,
                showRefer,
                tokenType,
                totalAmount,
                type
            )
        ))
    }

    override fun editAds(
        currency: String,
        id: String?,
        minPay: String,
        payment: String,
        platform: Int,
        price: String,
        rate: String,
        remark: String,
        showBm: String,
        showRefer: String,
        tokenType: String,
        totalAmount: String,
        type: String
    ) {
        handleRspSync(services.editMerchantsAds(
            PublishAds(
                currency,
                id,
                minPay,
                payment,
                platform,
                price,
                rate,
                remark,
                showBm,
                showRefer,
                tokenType,
                totalAmount,
                type
            )
        ))
    }

    /**
     * Parses the JSON body without consuming it. If status reads as "200", the original response
     * passes through untouched; otherwise the body is replaced by one holding only status and msg,
     * dropping data, for example {"status":500,"msg":"x","data":{}} becomes
     * {"status":500,"msg":"x"} with the same content type. Any exception (null body, non-JSON
     * text, I/O error) returns the response unchanged.
     */
    private fun processOTCRsp(response: Response): Response {
        try {
            val body = response.body!!
            val source = body.source()
            // Buffers the entire body into memory so the clone below holds all of it; the original
            // source stays unread for Retrofit.
            source.request(Long.MAX_VALUE)

            // 读取缓冲区副本，不消耗原始响应体
            val rsp = source.buffer.clone().readUtf8()
            val jRoot = JSONObject(rsp)
            // optString turns numeric 200 into "200" and a missing status into an empty string, so
            // a reply without status is also rewritten.
            val (code, msg) = Pair(jRoot.optString("status"), jRoot.optString("msg"))
            return if (code == "200") {
                response
            } else {
                // The HTTP status is kept, so a 2xx reply with a bad OTC status still counts as
                // successful at the HTTP level, and handleRspSync throws because the envelope code
                // is not 200.
                response.newBuilder()
                    .body(
                        ResponseBody.create(
                            body.contentType(),
                            JSONObject().put("status", jRoot.opt("status")).put("msg", msg).toString()
                        )
                    )
                    .build()
            }
        } catch (e: Exception) {
            return response
        }
    }

    /**
     * Executes the call on the calling thread and blocks until it finishes. Success needs both an
     * HTTP 2xx and an envelope code of 200; any other outcome throws OTCApiException built from
     * the Retrofit response, which reads the error code and message from the body or the error
     * body.
     */
    private fun <T> handleRspSync(call: Call<OTCApiData<T>>): T {
        val rsp = call.execute()
        if (rsp.isSuccessful && rsp.body()!!.code == 200) {
            return rsp.body()!!.data!!
        } else {
            throw OTCApiException(rsp)
        }
    }
}
