/*
 * Shared OTC lookup values: coin symbols with their scale, complaint state and reason codes, order
 * side strings, payment and verification codes, and enums whose value field holds the wire code of
 * each case.
 */
package com.jaltano.otc

object Constants {
    const val BTC = "BTC"
    const val ETH = "ETH"
    const val USDT = "USDT"
    const val EOS = "EOS"

    val COIN_NAME_ARRAY = arrayOf(USDT, BTC, ETH, EOS)

    /**
     * Every coin in COIN_NAME_ARRAY maps to 8 here, and a symbol missing from the map gives null
     * on lookup.
     */
    val COIN_SCALE = mapOf(
            USDT to 8,
            BTC to 8,
            ETH to 8,
            EOS to 8
    )

    const val COMPLAIN_APPEALING = 1
    const val COMPLAIN_COMPLETE = 2
    const val COMPLAIN_FAILED = 3

    /**
     * Reason codes reuse 1 to 3 from the state codes above, so a bare number does not tell which
     * group it belongs to.
     */
    const val COMPLAIN_BUYER_PAID_SELLER_NOT_RELEASE = 1
    const val COMPLAIN_SELLER_NOT_RECEIVE = 2
    const val COMPLAIN_OTHER_REASON = 3
    const val COMPLAIN_MALICIOUS_LOCK = 4
    const val COMPLAIN_BUYER_TIMEOUT = 5
    const val COMPLAIN_BUYER_NOT_REAL = 6

    const val OTC_BUY = "sell"
    const val OTC_SELL = "buy"

    const val OTC_PAYTYPE_BANK = 1
    const val OTC_PAYTYPE_ALIPAY = 2
    const val OTC_PAYTYPE_WECHAT = 3
    const val OTC_PAYTYPE_PIX = 4

    const val OTC_VERIFY_OTP = "OTP"
    const val OTC_VERIFY_SMS = "SMS"

    const val OTC_PAYMENT_CLOSE = 0
    const val OTC_PAYMENT_OPEN = 1

    enum class OTCOrderBu(val value: Int) {
        NORMAL(1), LIGHTNING(2)
    }

    enum class OrderStatus(val value: Int) {
        ORDER_PROCESS(1),
        ORDER_DONE(2),
        ORDER_FREEZE(3),
        ORDER_CANCEL(4)
    }

    enum class OrderPayStatus(val value: Int) {
        UNPAID(1),
        PAID(2)
    }

    /**
     * Values match OTC_PAYTYPE_BANK through OTC_PAYTYPE_PIX, 1 to 4.
     */
    enum class OTCPaymentType(val value: Int) {
        BANK(1),
        ALIPAY(2),
        WECHAT(3),
        PIX(4)
    }

    enum class ONETradeCandlePeriod(val value: Int) {
        MIN1(1),
        HOUR1(2),
        DAY(3),
        WEEK(4),
        MON(5)
    }

    enum class ONETradeExchangeType(val value: String) {
        BUY("buy"),
        SELL("sell")
    }
}
