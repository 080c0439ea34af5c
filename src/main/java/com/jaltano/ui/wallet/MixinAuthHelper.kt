/*
 * Turns one specific HTTP error code into a prompt to re-authorize. Choosing "go auth" fetches
 * OAuth parameters on the io scheduler and shows a cancellable loading dialog meanwhile. On
 * success it opens the authorize page in an external browser. Cancelling the loading dialog
 * disposes the request, and doFinally dismisses the dialog on success, error or dispose.
 */
package com.jaltano.ui.wallet

import android.content.DialogInterface
import android.view.View
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppSettingsCache
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.OAuthParams
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.DialogUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import one.big.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Returns true only when the error was handled by showing the dialog, so callers handle every
 * other error themselves. The callback runs only if the user cancels.
 */
fun handleMixinError(act: BaseActivity, e: Throwable, callback: (() -> Unit)? = null): Boolean {
    if (e is HttpStatusException && e.errorCode == 40352) {
        showMixinAuthDialog(act, callback)
        return true
    }
    return false
}

private fun showMixinAuthDialog(act: BaseActivity, callback: (() -> Unit)?) {
    DialogUtils.showTipsDialogWithCancel(
        act,
        act.getString(R.string.mixin_get_account_failed),
        act.getString(R.string.mixin_account_error_descr),
        act.getString(R.string.go_auth_str),
        { onGoAuthClick(act, it) },
        act.getString(R.string.str_cancel),
        { callback?.invoke() }
    )
}

private fun onGoAuthClick(act: BaseActivity, view: View) {
    val dialog = LoadingDialog(act)
    dialog.setCanceledOnTouchOutside(false)
    // doOnSubscribe sits below subscribeOn, so it runs on the thread that calls subscribe rather
    // than on io.
    Single.create(SingleOnSubscribe<OAuthParams> { emitter -> fetchAuthParams(emitter) })
        .toObservable()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(Consumer<Disposable> { showLoading(dialog, it) })
        .doFinally { hideLoading(dialog) }
        .subscribe(Consumer<OAuthParams> { openAuthPage(act, it) }, Consumer<Throwable> { reportError(act, it) })
}

/**
 * This runs on the io thread. An exception thrown by createOauthState is routed to onError by
 * Single.create, and the isDisposed check skips emitting after the user has cancelled.
 */
private fun fetchAuthParams(emitter: SingleEmitter<OAuthParams>) {
    val params = JaltanoApi.getInstance().createOauthState()
    if (!emitter.isDisposed()) {
        emitter.onSuccess(params)
    }
}

/**
 * Backing out of the loading dialog disposes the subscription, which stops the result from opening
 * the browser.
 */
private fun showLoading(loadingDialog: LoadingDialog, disposable: Disposable) {
    loadingDialog.show()
    loadingDialog.setOnCancelListener { cancelRequest(disposable, it) }
}

private fun cancelRequest(disposable: Disposable, di: DialogInterface) {
    if (!disposable.isDisposed()) {
        disposable.dispose()
    }
}

private fun hideLoading(loadingDialog: LoadingDialog) {
    loadingDialog.dismiss()
}

private fun openAuthPage(act: BaseActivity, params: OAuthParams) {
    // The parameters are inserted into the query exactly as returned.
    val authPath = "oauth/authorize?client_id=${params.clientId}&scope=${params.scope}&state=${params.state}&response_type=code"
    ActivityNavigator.openExternalUrl(act, "https://${AppSettingsCache.instance.mixinUrl}/$authPath")
}

private fun reportError(act: BaseActivity, e: Throwable) {
    // Token-expiry errors go to TokenExpiryHandler, and only errors it does not handle are shown
    // as a toast.
    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
        ErrorToaster.showError(e, act, "")
    }
}
