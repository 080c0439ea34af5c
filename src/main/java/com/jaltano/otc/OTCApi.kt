/*
 * Declares the operations of a client for an OTC trading service, covering login status, account
 * summaries, advertisements, buy and sell orders, payment methods, image uploads, complaints and
 * ONETrade quotes and candles. Every member is abstract and no implementation appears here, so how
 * a call reaches the service and how it reports failure are left to the implementing class. Paged
 * lists take separate page and size or count arguments, and results come back as interface types.
 */
package com.jaltano.otc

import com.jaltano.model.LoginRequest
import com.jaltano.model.OtcPaymentAccount
import java.io.File

interface OTCApi {
    fun getLoginStatus(token: String): IOTCLoginStatus

    fun getUserSummary(): IOTCUserSummary

    fun getOTCSummaryData(cid: String): IOTCSummaryData

    fun getOTCOtherSummaryData(cid: String): IOTCOtherSummary

    fun getAccounts(): List<IOTCAccount>

    fun getGather(size: Int, page: Int): IOTCGatherResult

    fun initName(name: String)

    fun sendSMSCode(phone: String)

    fun getAds(page: Int, count: Int, asset: String, type: String, payment: String, cid: String, currency: String): IOTCAdsResult

    fun getMerchantsAds(type: String, asset: String, status: Int, page: Int, size: Int): IOTCMerchantsAdsResult

    fun changeMerchantsStatus(id: String, status: Int, type: Int)

    /**
     * Only the sell side takes a pin. bu and prePayAccountId default to null, so callers may leave
     * them out.
     */
    fun createSellOrder(adId: String, amount: String, cash: String, pin: String, bu: Int? = null, prePayAccountId: String? = null): IOTCOrder

    /**
     * Unlike a sell order, the buy side names its pre-selected payment as an Int method rather
     * than an account id.
     */
    fun createBuyOrder(adId: String, amount: String, cash: String, bu: Int? = null, prePaymentMethod: Int? = null): IOTCOrder

    fun getOrderDetail(orderSerial: String): IOTCOrder

    fun getOrders(page: Int, count: Int, status: Constants.OrderStatus): IOTCOrdersResult

    fun cancelOrder(orderSerial: String)

    fun orderHasPaid(orderSerial: String, paymentId: String): IOTCOrder

    fun releaseToken(orderNumber: String, pin: String)

    fun getRealName(): IOTCRealName

    /**
     * editAds and publishAds take the same parameter list, and id defaults to null in both, so any
     * change to one signature should be mirrored in the other.
     */
    fun editAds(currency: String, id: String? = null, minPay: String, payment: String, platform: Int, price: String,
                rate: String, remark: String, showBm: String, showRefer: String, tokenType: String,
                totalAmount: String, type: String)

    fun publishAds(currency: String, id: String? = null, minPay: String, payment: String, platform: Int, price: String,
                   rate: String, remark: String, showBm: String, showRefer: String, tokenType: String,
                   totalAmount: String, type: String)

    fun getAssetInfo(url: String): IOTCAssetInfo

    fun addPayment(accountName: String, account: String, bankName: String, bankBranch: String,
                   phone: String, remark: String, pin: String,
                   type: OtcPaymentAccount.PaymentMethodType, twoFaChannel: LoginRequest.TwoFaChannel)

    fun changePaymentStatus(id: String, status: Int)

    fun getTransferHistory(page: Int, count: Int, asset: String): ITransferHistoryResult

    /**
     * Takes the same fields as addPayment, plus a leading id for the entry being changed.
     */
    fun editPayment(id: String, accountName: String, account: String, bankName: String,
                   bankBranch: String, phone: String, remark: String, pin: String,
                   type: OtcPaymentAccount.PaymentMethodType, twoFaChannel: LoginRequest.TwoFaChannel)

    fun getPaymentTypeDetail(id: String): IOTCGather

    fun getPublishAdsAssetPrice(): IPublishAdsAssetPrice

    fun uploadImage(file: File): IOTCUploadImageResult

    /**
     * Takes the image as a base64 string rather than a File, yet returns the same result type as
     * uploadImage.
     */
    fun uploadPaymentImage(base64: String): IOTCUploadImageResult

    fun getPaymentImage(path: String): IOTCPaymentImage

    /**
     * detail and pictures are nullable, so a complaint can carry only an order and a reason id.
     */
    fun createComplain(order: String, reasonId: Int, detail: String?, pictures: String?)

    /**
     * assetAmount and fiatAmount both default to null, and either one may be given on its own.
     */
    fun getONETradeAdList(type: Constants.ONETradeExchangeType, asset: String, assetAmount: String? = null, fiatAmount: String? = null, currency: String): List<IOTCExchange>

    fun getONETradeAssetReferPrice(type: Constants.ONETradeExchangeType, asset: String, currency: String): IONETradeAssetReferPrice

    fun getONETradePriceRange(type: Constants.ONETradeExchangeType, asset: String): IONETradePriceRange

    fun getComplainReason(): List<IOTCComplainReason>

    /**
     * When omitted, currencyName is "CNY" and limit is 500.
     */
    fun getONETradeCandle(assetName: String, period: Constants.ONETradeCandlePeriod, currencyName: String = "CNY", limit: Int = 500): List<IONETradeCandle>

    fun getOTCTradeQuota(): IOTCTradeLimit
}
