package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.util.ErrorToaster
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R

/**
 * Shows the bound mobile number and email address and starts changing one of them: the
 * verification channels of the rebind scene are fetched, then [BindEmailPhoneActivity] takes the
 * new value and its codes.
 */
class ChangePhoneOrEmailActivity : BaseActivity() {

    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone_or_email)
        loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<FrameLayout>(R.id.changePhoneRow).setOnClickListener {
            startRebind(BindEmailPhoneActivity.BindType.MOBILE)
        }
        findViewById<FrameLayout>(R.id.changeEmailRow).setOnClickListener {
            startRebind(BindEmailPhoneActivity.BindType.EMAIL)
        }
    }

    override fun onResume() {
        super.onResume()
        val customer = AccountSessionManager.getInstance().customer
        findViewById<TextView>(R.id.changePhoneValue).text =
                customer.mobile?.takeIf { it.isNotBlank() } ?: getString(R.string.account_not_set)
        findViewById<TextView>(R.id.changeEmailValue).text =
                customer.email?.takeIf { it.isNotBlank() } ?: getString(R.string.account_not_set)
    }

    private fun startRebind(type: BindEmailPhoneActivity.BindType) {
        val scene = if (type == BindEmailPhoneActivity.BindType.MOBILE)
            CreateSendVerificationCodeInput.VerificationCodeType.rebind_mobile
        else CreateSendVerificationCodeInput.VerificationCodeType.rebind_email
        addDisposable(fetchRecords(scene)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ channels ->
                    startActivity(Intent(this, BindEmailPhoneActivity::class.java)
                            .putExtra("two_factor", ArrayList(channels))
                            .putExtra("type", type))
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        ErrorToaster.showError(it, this, null)
                    }
                }))
    }
}
