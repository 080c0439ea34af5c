/*
 * Handles a failed order request by closing the loading dialog. The token-expiry handler is tried
 * first, and the error is shown as a toast only if that handler returns false.
 */
package com.jaltano.ui.index.contract

import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.ErrorToaster

internal class OrderErrorHandler(
    private val dialog: LoadingDialog,
    private val view: ContractCreateOrderView
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        dialog.dismiss()
        when {
            TokenExpiryHandler.handleTokenExpiry(it) -> Unit
            else -> ErrorToaster.showError(it, view.activity, null)
        }
    }
}
