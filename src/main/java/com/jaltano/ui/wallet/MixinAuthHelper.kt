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
import io.c.q
import io.c.r
import io.c.t
import one.big.R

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
    q.a(t<OAuthParams> { emitter -> fetchAuthParams(emitter) })
        .a()
        .b(io.c.i.a_2.b())
        .a(io.c.a.b.a_2.a())
        .a(io.c.d.e_2<io.c.b.b_2> { showLoading(dialog, it) })
        .a { hideLoading(dialog) }
        .a(io.c.d.e_2<OAuthParams> { openAuthPage(act, it) }, io.c.d.e_2<Throwable> { reportError(act, it) })
}

private fun fetchAuthParams(emitter: r<OAuthParams>) {
    val params = JaltanoApi.getInstance().getCommissionInfo()
    if (!emitter.U_()) {
        emitter.a(params)
    }
}

private fun showLoading(loadingDialog: LoadingDialog, disposable: io.c.b.b_2) {
    loadingDialog.show()
    loadingDialog.setOnCancelListener { cancelRequest(disposable, it) }
}

private fun cancelRequest(disposable: io.c.b.b_2, di: DialogInterface) {
    if (!disposable.U_()) {
        disposable.b()
    }
}

private fun hideLoading(loadingDialog: LoadingDialog) {
    loadingDialog.dismiss()
}

private fun openAuthPage(act: BaseActivity, params: OAuthParams) {
    val s = "oauth/authorize?client_id=${params.clientId}&scope=${params.scope}&state=${params.state}&response_type=code"
    ActivityNavigator.openExternalUrl(act, "https://${AppSettingsCache.instance.mixinUrl}/$s")
}

private fun reportError(act: BaseActivity, e: Throwable) {
    if (!TokenExpiryHandler.handleTokenExpiry(e)) {
        ErrorToaster.showError(e, act, "")
    }
}
