/*
 * Lets the user choose a new password using a reset token passed in the launching intent. The
 * continue button is enabled only while both fields hold non-blank text. Tapping it checks the
 * pattern and the match, then sends the encrypted new password with the token on an IO thread
 * while a loading dialog shows. Success opens ResetPasswordSuccessActivity and closes this screen;
 * failures go first to the token-expiry handler and otherwise show an error message.
 */
package com.jaltano.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.PasswordResetRequest
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_setting_new_password.*
import one.big.R

class SettingNewPasswordActivity : BaseActivity() {

    private lateinit var loadingDialog: LoadingDialog
    private var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_new_password)

        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        back_arrow.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // Read once here and sent unchanged in the reset request.
        token = intent.getStringExtraOrEmpty("token")
        // Called once so the button starts disabled or enabled correctly before any typing.
        updateContinueButton()
        et_new_password_entry.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(PasswordTextWatcher())
        // On losing focus with non-blank input, a failed pattern check marks the new password
        // field as in error; the return value is not otherwise used.
        et_new_password_entry.findViewById<EditText>(R.id.etInputValue).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && et_new_password_entry.getInputValue().isNotBlank()) {
                if (!checkPasswordPattern()) return@setOnFocusChangeListener
            }
        }
        et_confirm_password_entry.findViewById<EditText>(R.id.etInputValue).addTextChangedListener(PasswordTextWatcher())
        // The match is checked only when both fields are non-blank, so leaving the confirm field
        // while the first is empty flags nothing.
        et_confirm_password_entry.findViewById<EditText>(R.id.etInputValue).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && et_new_password_entry.getInputValue().isNotBlank() && et_confirm_password_entry.getInputValue().isNotBlank()) {
                if (!validatePasswordsMatch()) {
                    return@setOnFocusChangeListener
                }
            }
        }
        back_arrow.setOnClickListener { finish() }
        // && short-circuits: if the pattern fails, the match check and submit are skipped, so only
        // the first field is flagged.
        btn_continue.setOnClickListener { if (checkPasswordPattern() && validatePasswordsMatch()) submitNewPassword() }
    }

    private fun submitNewPassword() {
        addDisposable(Single
                .create<String> {
                    // resetPassword runs synchronously inside create; an exception it throws
                    // becomes the Single's error, and only a normal return reaches onSuccess.
                    JaltanoApi.getInstance().resetPassword(
                            PasswordResetRequest().apply {
                                setToken(this@SettingNewPasswordActivity.token)
                                // Only the new password is sent; the confirm field serves only the
                                // local match check.
                                setEncryptedNewPassword(AccountActions.encryptData(et_new_password_entry.getInputValue()))
                            }
                    )
                    if (!it.isDisposed) it.onSuccess("Success")
                }
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request so neither result
                    // callback runs; doFinally still dismisses the dialog.
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({
                    startActivity(Intent(this@SettingNewPasswordActivity, ResetPasswordSuccessActivity::class.java))
                    // finish removes this screen so back does not return to the reset form.
                    finish()
                }, { error ->
                    if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                        if (error is HttpStatusException) {
                            // 42202 means the new password is too easy
                            if (error.getErrorCode() == 42202) {
                                showSuccessMessageRes(R.string.str_password_too_easy, 1)
                            } else {
                                ErrorToaster.showError(error, this, null)
                            }
                        } else {
                            ErrorToaster.showError(error, this, null)
                        }

                    }

                }))
    }

    private fun updateContinueButton() {
        // isBlank treats whitespace-only input as empty, so spaces alone in either field keep the
        // button disabled.
        btn_continue.isEnabled = !et_new_password_entry.getInputValue().isBlank() && !et_confirm_password_entry.getInputValue().isBlank()
    }

    private fun checkPasswordPattern(): Boolean {
        // Failure sets the error state on the new password field; success leaves that state
        // unchanged.
        if (!AppUtils.matchesMultiplePatterns(et_new_password_entry.getInputValue())) {
            et_new_password_entry.updateErrorState(true)
            return false
        }
        return true
    }

    private fun validatePasswordsMatch(): Boolean {
        // Exact, case-sensitive comparison; a mismatch flags the confirm field.
        if (et_new_password_entry.getInputValue() != et_confirm_password_entry.getInputValue()) {
            et_confirm_password_entry.updateErrorState(true)
            return false
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * One instance per field; only afterTextChanged acts, re-evaluating the continue button after
     * each edit.
     */
    private inner class PasswordTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            updateContinueButton()
        }

    }
}
