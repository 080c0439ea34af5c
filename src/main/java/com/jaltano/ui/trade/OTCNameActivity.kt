/*
 * Lets the user set a display name. The input field caps and filters what can be typed, and it
 * enables the action button once the trimmed text reaches 4 characters. The button sends the
 * trimmed name to the profile API inside an Rx chain that shows a loading dialog on subscribe,
 * dismisses it in doFinally and finishes the activity on success. Cancelling the dialog disposes
 * the subscription. Failures pass through token-expiry handling first, then a special case for one
 * server error code, then a generic error toast.
 */
package com.jaltano.ui.trade

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import com.jaltano.JaltanoException
import com.jaltano.ResultCallback
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.UpdateCustomerInput
import com.jaltano.model.UserProfile
import com.jaltano.ui.account.ClassicInputView
import com.jaltano.util.AppUtils
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import one.big.R
import java.util.regex.Pattern

class OTCNameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(javaClass.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_name)

        findViewById<View>(R.id.close).setOnClickListener(this::closeOnClick)
        findViewById<ImageView>(R.id.close).setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        // The filters run in array order on each edit: the length filter caps the field at 18
        // characters, then filterInput checks the inserted text.
        findViewById<ClassicInputView>(R.id.name).findViewById<EditText>(R.id.etInputValue).apply {
            filters = arrayOf(
                    InputFilter.LengthFilter(18),
                    InputFilter { source, start, end, dest, dstart, dend -> filterInput(source, start, end, dest, dstart, dend) }
            )
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // The trimmed length decides, so "  ab  " (length 6, trimmed 2) leaves the
                    // button disabled, while "abcd" enables it.
                    this@OTCNameActivity.findViewById<TextView>(R.id.action_btn).isEnabled = s.trim().length >= 4
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
        findViewById<TextView>(R.id.action_btn).setOnClickListener(this::submitName)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    private fun closeOnClick(view: View) {
        finish()
    }

    // Drops the inserted text when it contains characters outside the allowed set
    private fun filterInput(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // The pattern must match the whole inserted chunk, so one bad character rejects all of it:
        // typing "ab" returns null and keeps the text, while pasting "a b" returns "" because of
        // the space. A deletion has an empty source, which fails the "+" and returns "". That is
        // the same empty replacement, so deleting still works.
        return if (Pattern.compile("[a-zA-Z0-9|\u4e00-\u9fa5|_]+").matcher(source).matches()) null else ""
    }

    private fun submitName(view: View) {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)

        // Observable.create runs sendNameUpdate at subscription. firstElement takes the single
        // "success" item and ends the stream, so the callback never needs to call onComplete.
        addDisposable(Observable.create<Any> {
            sendNameUpdate(it)
        }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoadingDialog(loadingDialog, it) }
                .doFinally { dismissLoading(loadingDialog) }
                .subscribe(::onNameUpdated, ::handleError))
    }

    private fun sendNameUpdate(emitter: ObservableEmitter<Any>) {
        JaltanoApi.getInstance().updateProfile(
                UpdateCustomerInput.UpdateCustomerInputBuilder()
                        .setName(findViewById<ClassicInputView>(R.id.name).getInputValue().trim())
                        .build(),
                object : ResultCallback<UserProfile> {
                    override fun onSuccess(data: UserProfile) {
                        // After the user cancels the loading dialog, the emitter is disposed, and
                        // this check stops a late callback from emitting into it.
                        if (!emitter.isDisposed)
                            emitter.onNext("success")
                    }

                    override fun onFailure(error: JaltanoException) {
                        if (!emitter.isDisposed)
                            emitter.onError(error)
                    }
                })
    }

    private fun showLoadingDialog(loadingDialog: LoadingDialog, disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener { onLoadingCancelled(disposable, it) }
    }

    private fun onLoadingCancelled(disposable: Disposable, it: DialogInterface?) {
        if (!disposable.isDisposed)
            disposable.dispose()
    }

    private fun dismissLoading(loadingDialog: LoadingDialog) {
        loadingDialog.dismiss()
    }

    private fun onNameUpdated(any: Any) {
        finish()
    }

    /**
     * TokenExpiryHandler gets the first look, and the activity shows its own message only when
     * that returns false. Error code 42201 from an HttpStatusException shows the
     * repeated-or-sensitive-name string and skips the generic ErrorToaster path.
     */
    private fun handleError(throwable: Throwable) {
        if (!TokenExpiryHandler.handleTokenExpiry(throwable)) {
            if (throwable is HttpStatusException && throwable.getErrorCode() == 42201) {
                showSuccessMessageRes(R.string.str_username_repeated_or_sensitive, 1)
                return
            }
            ErrorToaster.showError(throwable, this, null)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Each lifecycle override brackets the super call with the monitoring agent's begin and end
     * hooks, keyed by the class name.
     */
    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(javaClass.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(javaClass.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(javaClass.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(javaClass.name)
        super.onStop()
    }

}
