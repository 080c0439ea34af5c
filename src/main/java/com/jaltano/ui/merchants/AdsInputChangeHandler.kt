/*
 * Reacts to edits of one price-related field of the ad form: the constructor fixes which field,
 * and each invoke call with the new text updates the matching values on the activity through its
 * static-style setters. Most branches treat blank text or text starting with "." as empty and
 * store a default or placeholder instead. Stored values are read back from the form's input views
 * rather than from the passed text, except where the text is parsed as a number. Every call ends
 * by refreshing the publish button, so it reflects whatever was just stored.
 */
package com.jaltano.ui.merchants

import android.widget.TextView
import one.big.R
import java.math.BigDecimal

class AdsInputChangeHandler(
    private val priceField: PublishAndEditAdsActivity.PriceField,
    private val activity: PublishAndEditAdsActivity,
    private val inputView: InputView
) : (String) -> Unit {
    override fun invoke(text: String) {
        when(priceField) {
            PublishAndEditAdsActivity.PriceField.PRICE -> {
                // A leading "." is handled like empty input, so the valuation shows "-" instead of
                // the text being parsed.
                if (text.isBlank() || text.startsWith(".")) {
                    activity.findViewById<TextView>(R.id.valuationText).text = "-"
                } else {
                    val price = BigDecimal(text)
                    // A zero price changes nothing here; only a positive value copies the price
                    // field's text into the adjustment and recomputes the premium rate.
                    if (price > BigDecimal.ZERO) {
                        PublishAndEditAdsActivity.setAdjustment(activity, activity.findViewById<InputView>(R.id.priceInput).getText())
                        PublishAndEditAdsActivity.refreshPremiumRate(activity)
                    }
                }
            }
            PublishAndEditAdsActivity.PriceField.PREMIUMRATE -> {
                // Blank or "fixed" means no premium, so the multiplier becomes 1.000 and the price
                // source is re-applied with it.
                if (text.isBlank() || text == "fixed") {
                    PublishAndEditAdsActivity.setFormulaRate(activity, "1.000")
                    PublishAndEditAdsActivity.applyPriceSource(activity, PublishAndEditAdsActivity.getPriceSource(activity), PublishAndEditAdsActivity.getTokenType(activity), PublishAndEditAdsActivity.getFormulaRate(activity))
                } else {
                    PublishAndEditAdsActivity.setRate(activity, activity.findViewById<InputView>(R.id.premiumRateInput).getText())
                    val rate = PublishAndEditAdsActivity.getRate(activity)
                    // The percentage becomes a multiplier with three decimals, rounded half up:
                    // "-5" gives 1.000 - 0.050 = 0.950, "+2.5" gives 1.025, and an unsigned "3"
                    // gives 1.030. A lone sign leaves the previous multiplier in place, yet the
                    // price source is still re-applied below.
                    if (rate.startsWith("-")) {
                        if (rate.length > 1) PublishAndEditAdsActivity.setFormulaRate(activity, BigDecimal("1.000").subtract(BigDecimal(rate.substring(1, rate.length)).divide(BigDecimal("100"), 3, BigDecimal.ROUND_HALF_UP)).toPlainString())
                    } else if (rate.startsWith("+")) {
                        if (rate.length > 1) PublishAndEditAdsActivity.setFormulaRate(activity, BigDecimal("1.000").add(BigDecimal(rate.substring(1, rate.length)).divide(BigDecimal("100"), 3, BigDecimal.ROUND_HALF_UP)).toPlainString())
                    } else PublishAndEditAdsActivity.setFormulaRate(activity, BigDecimal("1.000").add(BigDecimal(rate).divide(BigDecimal("100"), 3, BigDecimal.ROUND_HALF_UP)).toPlainString())
                    PublishAndEditAdsActivity.applyPriceSource(activity, PublishAndEditAdsActivity.getPriceSource(activity), PublishAndEditAdsActivity.getTokenType(activity), PublishAndEditAdsActivity.getFormulaRate(activity))
                }
            }
            PublishAndEditAdsActivity.PriceField.MAXPRICE -> {
                val maxPrice: String
                // Empty input stores "0" as the limit price rather than keeping the previous
                // value.
                if (text.isBlank() || text.startsWith(".")) {
                    maxPrice = "0"
                } else {
                    maxPrice = activity.findViewById<InputView>(R.id.maxPriceInput).getText()
                }
                PublishAndEditAdsActivity.setLimitPrice(activity, maxPrice)
            }
            PublishAndEditAdsActivity.PriceField.MINAMOUNT -> {
                // Both branches clear the error state and mark the ad publishable; empty input
                // falls back to a minimum of "100.00".
                if (text.isBlank() || text.startsWith(".")) {
                    PublishAndEditAdsActivity.setMinPay(activity, "100.00")
                    inputView.applyErrorState(false)
                    PublishAndEditAdsActivity.setPublishable(activity, true)
                } else {
                    inputView.applyErrorState(false)
                    PublishAndEditAdsActivity.setMinPay(activity, activity.findViewById<InputView>(R.id.minAmountInput).getText())
                    PublishAndEditAdsActivity.setPublishable(activity, true)
                }
            }
            PublishAndEditAdsActivity.PriceField.TOTALAMOUNT -> {
                if (text.isBlank() || text.startsWith(".")) {
                    inputView.applyErrorState(false)
                } else {
                    // The balance is matched by the current token type. If no account matches, the
                    // balance counts as zero.
                    val tokenAccount = PublishAndEditAdsActivity.getAccountList(activity).firstOrNull {
                        it.asset.symbol == PublishAndEditAdsActivity.getTokenType(activity)
                    }
                    // Only sell ads are checked against the balance: with 10 available, typing 12
                    // flags an error, while a buy ad of any size never does. The amount is stored
                    // either way.
                    val bigAmount = BigDecimal(text)
                    if (PublishAndEditAdsActivity.getAdsType(activity) == "sell" && bigAmount > (tokenAccount?.availableBalance ?: BigDecimal.ZERO)) {
                        inputView.applyErrorState(true)
                    } else {
                        inputView.applyErrorState(false)
                    }
                    PublishAndEditAdsActivity.setTotalAmount(activity, activity.findViewById<InputView>(R.id.totalAmountInput).getText())
                }
            }
        }
        PublishAndEditAdsActivity.refreshPublishButton(activity)
    }
}
