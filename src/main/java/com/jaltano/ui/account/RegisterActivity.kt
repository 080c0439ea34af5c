package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.CreateSendVerificationCodeInput
import com.jaltano.model.RegisterInput
import com.jaltano.model.VerifyCodeInput
import com.jaltano.ui.ValidationDialog
import com.jaltano.util.ErrorToaster
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R

/**
 * First steps of signing up: the email address or the mobile number, then its verification code.
 * A verified code gives the verification token, and [PasswordActivity] finishes the sign-up with
 * the password and the invitation code.
 */
class RegisterActivity : AccountBaseActivity() {

    private var registerType = RegisterInput.RegisterType.EMAIL

    override fun getLayoutId(): Int = R.layout.activity_register

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        headerText = getString(R.string.str_login)
        actionClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.registerTabEmail).setOnClickListener { selectType(RegisterInput.RegisterType.EMAIL) }
        findViewById<TextView>(R.id.registerTabPhone).setOnClickListener { selectType(RegisterInput.RegisterType.MOBILE) }
        codeInput().setRightActionText(R.string.account_send_verification_code)
        codeInput().findViewById<TextView>(R.id.rightAction).setOnClickListener { requestCode() }
        findViewById<TextView>(R.id.registerNextButton).setOnClickListener { verifyCode() }
        selectType(RegisterInput.RegisterType.EMAIL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        accountInput().onNationCodeResult(requestCode, resultCode, data)
    }

    private fun accountInput() = findViewById<AccountInputView>(R.id.registerAccountInput)

    private fun codeInput() = findViewById<AccountInputView>(R.id.registerCodeInput)

    private fun selectType(type: RegisterInput.RegisterType) {
        registerType = type
        findViewById<TextView>(R.id.registerTabEmail).isSelected = type == RegisterInput.RegisterType.EMAIL
        findViewById<TextView>(R.id.registerTabPhone).isSelected = type == RegisterInput.RegisterType.MOBILE
        findViewById<View>(R.id.leftContainer)?.visibility =
                if (type == RegisterInput.RegisterType.MOBILE) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.textNationCode)?.text = "+${accountInput().nationCodeValue}"
        accountInput().updateErrorState(false)
        codeInput().updateErrorState(false)
    }

    private fun isEmail() = registerType == RegisterInput.RegisterType.EMAIL

    /** The typed identity, or null (with the input marked) when it is not valid. */
    private fun identity(): String? {
        val value = accountInput().inputValue.trim()
        val valid = if (isEmail()) android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()
        else value.length >= 5 && value.all { it.isDigit() }
        accountInput().updateErrorState(!valid)
        return if (valid) value else null
    }

    private fun requestCode() {
        val identity = identity() ?: return
        ValidationDialog.show(this, ValidationDialog.ValidationType.REGISTER, { validation ->
            addDisposable(sendChannelRequest(
                    if (isEmail()) CreateSendVerificationCodeInput.VerificationChannel.EMAIL else CreateSendVerificationCodeInput.VerificationChannel.SMS,
                    CreateSendVerificationCodeInput.VerificationCodeType.register,
                    email = if (isEmail()) identity else null,
                    nationalCode = if (isEmail()) null else accountInput().nationCodeValue,
                    phoneNumber = if (isEmail()) null else identity,
                    quid = validation
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { loadingDialog.show() }
                    .doFinally { loadingDialog.dismiss() }
                    .subscribe({
                        codeInput().isVoiceMode = true
                        codeInput().startCountdown()
                    }, { showError(it) }))
        })
    }

    private fun verifyCode() {
        val identity = identity() ?: return
        val code = codeInput().inputValue.trim()
        if (code.isEmpty()) {
            codeInput().updateErrorState(true)
            return
        }
        val nationCode = if (isEmail()) null else accountInput().nationCodeValue
        addDisposable(verifyOtp(
                VerifyCodeInput.VerifyCodeScene.register,
                code,
                email = if (isEmail()) identity else null,
                nationalCode = nationCode,
                phoneNumber = if (isEmail()) null else identity
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingDialog.show() }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ token ->
                    startActivity(Intent(this, PasswordActivity::class.java)
                            .putExtra("type", registerType)
                            .putExtra("email", if (isEmail()) identity else null)
                            .putExtra("mobile", if (isEmail()) null else identity)
                            .putExtra("nation_code", nationCode)
                            .putExtra("verification_token", token.token))
                }, {
                    codeInput().updateErrorState(true)
                    showError(it)
                }))
    }

    private fun showError(error: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(error)) {
            ErrorToaster.showError(error, this, getString(R.string.reg_error_please_retry))
        }
    }
}
