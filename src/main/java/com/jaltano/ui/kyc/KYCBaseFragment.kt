/*
 * Collects a name and a country, submits them as a KYC request, then moves the host activity on to
 * the ID card step. The country comes from CountryCodeActivity, started with request code 110,
 * whose result fills nationText and countryCode. updateSubmitButton runs after every name edit and
 * every successful pick, so submit stays enabled only while both values are non-blank. submitKyc
 * makes the API call on an io thread, shows a cancellable loading dialog for its duration, and
 * delivers the outcome to onSubmitSuccess or onSubmitError on the main thread.
 */
package com.jaltano.ui.kyc

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jaltano.JaltanoApi
import com.jaltano.HttpStatusException
import com.jaltano.model.RealName.RealNameBuilder
import com.jaltano.model.KycRequestInfo
import com.jaltano.ui.account.ClassicInputView
import com.jaltano.ui.account.KYCActivity
import com.jaltano.util.ErrorToaster
import com.jaltano.util.getStringExtraOrEmpty
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import one.big.R

class KYCBaseFragment : AbsKYCFragment() {
    /**
     * Holds the alpha-3 code returned by the picker and stays empty until a country is chosen.
     */
    private var countryCode: String = ""

    override fun getLayoutId(): Int = R.layout.fragment_kyc_base_info

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<ClassicInputView>(R.id.nameInput)
            .findViewById<EditText>(R.id.etInputValue).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    updateSubmitButton()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })
        view!!.findViewById<TextView>(R.id.nationText).setOnClickListener {
            openCountryPicker()
        }
        view!!.findViewById<TextView>(R.id.submitButton).setOnClickListener {
            submitKyc()
        }
    }

    private fun openCountryPicker() {
        startActivityForResult(Intent(requireActivity(), CountryCodeActivity::class.java), 110)
    }

    private fun submitKyc() {
        // RxJava's create turns exceptions thrown inside it into onError, so API failures reach
        // onSubmitError; firstElement completes right after the single onNext.
        addDisposable(Observable.create<KycRequestInfo> { emitter ->
            val api = JaltanoApi.getInstance()
            val input =
                view!!.findViewById<ClassicInputView>(R.id.nameInput).getInputValue()
            val realNameP = RealNameBuilder().setName(input).setNation(countryCode).build()
            val data = api.startKycRequest(realNameP)
            // The result is dropped if the user cancelled the dialog while the request was
            // running.
            if (!emitter.isDisposed) {
                emitter.onNext(data)
            }
        }.firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(this::showProgress)
            .doFinally(Action(this::hideProgress))
            .subscribe(this::onSubmitSuccess, this::onSubmitError))
    }

    private fun showProgress(disposable: Disposable) {
        loadingDialog.show()
        loadingDialog.setOnCancelListener {
            onProgressCancel(disposable, it)
        }
    }

    /**
     * Disposing ends the subscription without a result, and doFinally still runs hideProgress.
     */
    private fun onProgressCancel(disposable: Disposable, di: DialogInterface) {
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    private fun hideProgress() {
        loadingDialog.dismiss()
    }

    private fun onSubmitSuccess(result: KycRequestInfo) {
        // The request id is stored on the host activity before the fragment is switched.
        rootActivity.reqId = (result.kycRequestId)
        rootActivity.showIdCardFragment()
    }

    private fun onSubmitError(e: Throwable?) {
        if (e is HttpStatusException) {
            // For error code 42201, only the name field is flagged and no toast appears; every
            // other error, HTTP or not, goes to ErrorToaster.
            if (e.errorCode == 42201) {
                view!!.findViewById<ClassicInputView>(R.id.nameInput)
                    .updateErrorState(true)
                return
            }
        }
        ErrorToaster.showError(e, activity, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 110) {
            // A cancelled picker or missing data leaves the previous selection and the button
            // state unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                view!!.findViewById<TextView>(R.id.nationText).text =
                    data.getStringExtra("name")
                countryCode = data.getStringExtraOrEmpty("code")
                updateSubmitButton()
            }
        }
    }

    private fun updateSubmitButton() {
        val button = view!!.findViewById<TextView>(R.id.submitButton)
        val input = view!!.findViewById<ClassicInputView>(R.id.nameInput)
            .getInputValue()
        // For example, the name "Ann" with no country picked yet gives false, and whitespace-only
        // input also counts as blank.
        button.isEnabled = input.isNotBlank() && countryCode.isNotBlank()
    }
}
