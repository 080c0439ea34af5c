/*
 * Turns a failure from an OTC call into a message on the given activity. Token-expiry handling
 * gets the first chance; when it reports the throwable as handled, nothing else is shown.
 * Otherwise an OTCApiException whose error code falls in 200001 to 200019 is mapped to its own
 * string resource and shown as a long toast, and every other code or throwable type goes to the
 * general ErrorToaster.
 */
package com.jaltano.ui.merchants

import android.widget.Toast
import com.jaltano.activity.BaseActivity
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.OTCApiException
import com.jaltano.util.ErrorToaster
import one.big.R

object OTCErrorHandler {
    fun showError(throwable: Throwable, absActivity: BaseActivity) {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            if (throwable is OTCApiException) {
                // Each code maps to exactly one string resource; adding a code means adding a
                // branch here, and codes outside this list fall through to the generic error
                // display.
                when(throwable.errorCode){
                    // 200001 is the only code whose resource belongs to the transfer strings
                    // rather than the merchants strings.
                    200001 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_transfer_not_enough, Toast.LENGTH_LONG)
                    }
                    200002 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_only_supports, Toast.LENGTH_LONG)
                    }
                    200003 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_invalid_ad_id, Toast.LENGTH_LONG)
                    }
                    200004 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_maximum_kinds, Toast.LENGTH_LONG)
                    }
                    200005 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_invalid_argument, Toast.LENGTH_LONG)
                    }
                    // 200006, 200007 and 200010 all concern minimum order limits; 200007's message
                    // is tied to a minimum of one hundred, matching the "100.00" default used for
                    // the minimum amount in the ad form.
                    200006 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_must_be_greater_than_or_equal_to_the_minimum_order_quantity, Toast.LENGTH_LONG)
                    }
                    200007 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_minimum_amount_should_be_greater_than_or_equal_to_one_hundred, Toast.LENGTH_LONG)
                    }
                    200008 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_unit_price_must_be_greater, Toast.LENGTH_LONG)
                    }
                    200009 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_invalid_price, Toast.LENGTH_LONG)
                    }
                    200010 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_less_than_the_minimum_order_amount, Toast.LENGTH_LONG)
                    }
                    // 200011 and 200012 both report balance shortfalls but show different
                    // messages.
                    200011 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_exceeds_the_maximum_available_balance, Toast.LENGTH_LONG)
                    }
                    200012 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_insufficient_balance, Toast.LENGTH_LONG)
                    }
                    200013 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_advertisements_buying_or_selling_same_currency, Toast.LENGTH_LONG)
                    }
                    200014 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_payment_method_is_not_available, Toast.LENGTH_LONG)
                    }
                    200015 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_new_payment_method_is_formatted_incorrectly_and_the_ad_cannot_be_updated, Toast.LENGTH_LONG)
                    }
                    200016 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_cannot_be_edited_while_in_use, Toast.LENGTH_LONG)
                    }
                    200017 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_invalid_order_quantity, Toast.LENGTH_LONG)
                    }
                    // 200018 and 200019 cover the case where no reference or platform price can be
                    // obtained.
                    200018 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_no_reference_price_as_of_now, Toast.LENGTH_LONG)
                    }
                    200019 -> {
                        absActivity.showSuccessMessageRes(R.string.otc_merchants_errorcode_failed_to_get_platform_price, Toast.LENGTH_LONG)
                    }
                    else -> absActivity?.let { ErrorToaster.showError(throwable, it, null) }
                }

            } else {
                // Throwables that are not OTC API errors use the general display with no extra
                // argument.
                absActivity?.let { ErrorToaster.showError(throwable, it, null) }
            }
        }
    }
}
