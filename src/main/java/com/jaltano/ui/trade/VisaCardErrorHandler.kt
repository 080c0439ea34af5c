/*
 * Turns a failure from a visa-card flow into a message on the given activity. The token-expiry
 * handler runs first and ends processing if it claims the throwable. Throwables that are not
 * HttpStatusException, and HTTP codes not listed, go to the generic ErrorToaster. Each listed code
 * shows its own string resource.
 */
package com.jaltano.ui.trade

import com.jaltano.activity.BaseActivity
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.ErrorToaster
import com.jaltano.HttpStatusException
import one.big.R

/**
 * Holds no state, so showError can be called from any screen that has a BaseActivity.
 */
object VisaCardErrorHandler {
    fun showError(throwable: Throwable, absActivity: BaseActivity) {
        // Anything handleTokenExpiry reports as handled, including an HttpStatusException, gets no
        // message from this method.
        if (TokenExpiryHandler.handleTokenExpiry(throwable)) {
            return
        }
        // Any other throwable, such as an I/O failure, takes the generic toaster path with a null
        // third argument.
        if (throwable !is HttpStatusException) {
            ErrorToaster.showError(throwable, absActivity, null)
        } else {
            val errorCode = throwable.errorCode
            // Codes are matched exactly. The 40xxx and 1500xx codes pass a resource id to
            // showSuccessMessageRes, while the 50xxx codes first resolve the text with getString
            // and pass it to showSuccessMessage. Every branch passes 1 as the second argument.
            when(errorCode) {
                40015 -> absActivity.showSuccessMessageRes(R.string.str_visa_card_error_please_enter_the_password, 1)
                40019 -> absActivity.showSuccessMessageRes(R.string.str_visa_card_error_please_set_the_fund_password_first, 1)
                40104 -> absActivity.showSuccessMessageRes(R.string.str_visa_card_error_pin_error, 1)
                40355 -> absActivity.showSuccessMessageRes(R.string.str_visa_card_error_too_many_incorrect_passwords, 1)
                // Example: errorCode 50048 resolves the order-amount string on the activity and
                // shows that text.
                50048 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_more_than_order_amount), 1)
                50049 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_too_frequent_check_quotation_info), 1)
                50050 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_amount_less_than_withdrawal_fee), 1)
                50051 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_amount_less_than_withdrawal_amount), 1)
                50052 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_have_to_finish_kyc), 1)
                50053 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_not_supported_in_your_kyc_country), 1)
                50054 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_buy_amount_is_too_little), 1)
                50055 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_buy_amount_is_too_more), 1)
                50056 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_sell_amount_is_too_little), 1)
                50057 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_sell_amount_is_too_more), 1)
                50058 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_code_service_suspended), 1)
                50059 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_not_supported_fiat), 1)
                50060 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_not_supported_crypto), 1)
                50061 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_deposit_is_under_maintenance), 1)
                50062 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_withdrawal_is_prohibited), 1)
                50063 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_sub_accounts_ban_trading), 1)
                // 50064 and 50065 have no branch here, so they fall through to the else branch.
                50066 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_transfer_amount_exceeds_the_daily_limit), 1)
                50067 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_transfer_amount_more_than_single_limit), 1)
                50068 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_purchase_quantity_is_too_low), 1)
                50069 -> absActivity.showSuccessMessage(absActivity.getString(R.string.str_visa_card_error_selling_quantity_is_too_low), 1)
                // The 1500xx codes map to network, retry and verification-code messages. 150002
                // and 150004 to 150007 are not listed and fall through to the generic toaster.
                150001 -> absActivity.showSuccessMessageRes(R.string.str_visa_card_error_submission_failed_due_to_network, 1)
                150003 -> absActivity.showSuccessMessageRes(R.string.str_visa_card_error_go_back_and_try_again, 1)
                150008 -> absActivity.showSuccessMessageRes(R.string.account_verify_code_error, 1)
                150009 -> absActivity.showSuccessMessageRes(R.string.str_login_code_error_message, 1)
                else -> ErrorToaster.showError(throwable, absActivity, null)
            }
        }
    }
}
