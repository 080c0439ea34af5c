/*
 * Checks the user's 24-hour trade quota before a buy or sell and explains the limit when it is
 * used up. `loadTradeLimit` fetches the quota off the main thread while a loading dialog is shown.
 * It passes the quota on to the caller only when the remaining amount for that side is positive;
 * otherwise it calls `checkIdentity`. `checkIdentity` picks between two message dialogs by the
 * customer's KYC state: one offers a route to identity verification, the other only confirms.
 * `showCancelLimitDialog` is a standalone notice built from a fixed layout.
 */
package com.jaltano.ui.trade

import android.view.LayoutInflater
import android.widget.TextView
import com.jaltano.JaltanoConfig
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.CommonDialog
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.KycInfo
import com.jaltano.otc.IOTCTradeLimit
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.showError
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import one.big.R

class TradeLimitDialogs {
    companion object {

        /**
         * `onLoaded` runs on the main thread and only when quota remains for the chosen side; an
         * exhausted quota leads to a dialog instead, and errors lead to an error message.
         */
        fun loadTradeLimit(act: BaseActivity, isBuy: Boolean, onLoaded: ((IOTCTradeLimit) -> Unit)?) {
            val loadingDialog = LoadingDialog(act)
            loadingDialog.setCanceledOnTouchOutside(false)
            // Registering with the activity ties the request's subscription to the activity's
            // disposables.
            act.addDisposable(
                    Single.create<Any> { emitter ->
                        val quota = JaltanoConfig.getOtcApi().getOTCTradeQuota()
                        // Skipping the emit after disposal means a request cancelled by the user
                        // delivers no result.
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(quota)
                        }
                    }
                            .toObservable()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { dis ->
                                loadingDialog.show()
                                // Cancelling the loading dialog, e.g. with back, disposes the
                                // request, so neither callback below runs.
                                loadingDialog.setOnCancelListener {
                                    if (!dis.isDisposed) dis.dispose()
                                }
                            }
                            .doFinally {
                                // This runs on success, error and dispose alike, so the spinner
                                // never stays up.
                                loadingDialog.dismiss()
                            }
                            .subscribe({ any ->
                                val tradeLimit = any as com.jaltano.otc.IOTCTradeLimit
                                // `&&` binds tighter than `||`, so buying checks only `remaining`
                                // and selling checks only `sellRemaining`, e.g. buy with remaining
                                // "0" is blocked while sellRemaining "50" does not matter.
                                if (isBuy && BigDecimal(tradeLimit.remaining).compareTo(BigDecimal.ZERO) <= 0
                                        || !isBuy && BigDecimal(tradeLimit.sellRemaining).compareTo(BigDecimal.ZERO) <= 0) {
                                    checkIdentity(act, isBuy, tradeLimit)
                                } else {
                                    onLoaded?.invoke(tradeLimit)
                                }
                            }) { ex ->
                                if (TokenExpiryHandler.handleTokenExpiry(ex)) {
                                } else {
                                    // The generic error is shown only when the token-expiry
                                    // handler did not take the exception.
                                    ex.showError(act, null)
                                }
                            }
            )
        }

        fun checkIdentity(act: BaseActivity, isBuy: Boolean, tradeLimit: IOTCTradeLimit) {
            // With no customer in the session, nothing is shown and the flow simply stops.
            AccountSessionManager.getInstance().customer?.let {
                if (it.kycState == KycInfo.KycState.ADV_ACCEPTED) {
                    showKyc2Dialog(act, tradeLimit, isBuy)
                } else { // todo 是否判断实名状态
                    showKyc1Dialog(act, tradeLimit, isBuy)
                }
            }
        }

        fun showKyc1Dialog(act: BaseActivity, tradeLimit: IOTCTradeLimit, isBuy: Boolean) {
            // The pair holds the side-specific string resource and its remaining amount, so one
            // formatting call serves both buy and sell.
            val remaining = if (isBuy) R.string.otc_trade_24h_limit_detail_kyc1 to tradeLimit.remaining else
                R.string.otc_trade_24h_limit_detail_sell_kyc1 to tradeLimit.sellRemaining

            val dialogBuilder = CommonDialog.Builder(act)
            val contentView = LayoutInflater.from(act).inflate(R.layout.view_otc_trade_limit, null, false)
            // The message is formatted from the total, the asset symbol, the remaining amount and
            // the symbol again, in that order.
            contentView.findViewById<TextView>(R.id.title).text = act.getString(R.string.otc_trade_24h_limit_title)
            contentView.findViewById<TextView>(R.id.message).text =
                    act.getString(remaining.first, tradeLimit.total, tradeLimit.assetSymbol, remaining.second, tradeLimit.assetSymbol)

            dialogBuilder.setCustomView(contentView)
                    .setConfirmButtonRes(R.string.account_identity_to_verify) {
                        ActivityNavigator.openIdentityVerification(act)
                    }
                    .setCancelButtonRes(R.string.str_cancel, null)
                    .build()
                    .show()
        }

        fun showKyc2Dialog(act: BaseActivity, tradeLimit: IOTCTradeLimit, isBuy: Boolean) {
            // Buying uses the limit title and a message with total and remaining; selling uses the
            // order-failed title and a message with only the sell remaining and the symbol. The
            // dialog offers no verification action, only a confirm button.
            val (title, message) = if (isBuy) act.getString(R.string.otc_trade_24h_limit_title) to
                    act.getString(R.string.otc_trade_24h_limit_detail_kyc2,
                            tradeLimit.total, tradeLimit.assetSymbol, tradeLimit.remaining, tradeLimit.assetSymbol)
                else act.getString(R.string.error_create_order_failed) to
                    act.getString(R.string.otc_trade_24h_limit_detail_sell_kyc2,
                            tradeLimit.sellRemaining, tradeLimit.assetSymbol)
            val dialogBuilder = CommonDialog.Builder(act)
            val contentView = LayoutInflater.from(act).inflate(R.layout.view_otc_trade_limit, null, false)
            contentView.findViewById<TextView>(R.id.title).text = title
            contentView.findViewById<TextView>(R.id.message).text = message

            dialogBuilder.setCustomView(contentView)
                    .setConfirmButtonRes(R.string.str_confirm, null)
                    .build()
                    .show()
        }

        /**
         * The content comes wholly from the layout, and the single button just closes the dialog.
         */
        fun showCancelLimitDialog(act: BaseActivity) {
            val dialogBuilder = CommonDialog.Builder(act)
            val contentView = LayoutInflater.from(act).inflate(R.layout.view_otc_trade_cancel_limit, null, false)

            dialogBuilder.setCustomView(contentView)
                    .setConfirmButtonRes(R.string.str_i_know, null)
                    .build()
                    .show()
        }
    }

}
