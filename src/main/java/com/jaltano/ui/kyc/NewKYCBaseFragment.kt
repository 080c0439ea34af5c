/*
 * Collects the basic identity details for KYC (full name, country and an ID-card or passport
 * number), enables the next button only when all are filled, and submits them to the server. One
 * input view holds the document number, so the number typed for each document type is kept in its
 * own field and written back into the input whenever the type changes. The text watchers, the type
 * dialog and the country picker result all finish by recomputing the button state. On a successful
 * submit, the chosen type and country are copied to the parent activity before the ID card step is
 * shown.
 */
package com.jaltano.ui.kyc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.IdentityDocument
import com.jaltano.model.KycInfo
import com.jaltano.ui.account.ClassicInputView
import com.jaltano.ui.account.DocumentType
import com.jaltano.ui.ChooseCardTypeDialog
import com.jaltano.util.ErrorToaster
import com.jaltano.util.LanguageUtils
import com.jaltano.util.UiUtils
import com.jaltano.util.getExtra
import com.jaltano.util.getStringExtraOrEmpty
import com.jaltano.util.setGone
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.textResource

class NewKYCBaseFragment : AbsNewKYCFragment() {

    /**
     * Number typed while the ID type was active, kept so it comes back into the input when the
     * user switches back from passport.
     */
    private var idNumber = ""
    private var passportNumber = ""
    private var countryCode = ""
    /**
     * Null until updateCardType first runs; while null, CardNumberWatcher stores nothing and the
     * next button stays disabled.
     */
    private var cardType: DocumentType? = null
    private lateinit var cardTypeDialog: ChooseCardTypeDialog

    override fun getLayoutId(): Int {
        return one.big.R.layout.fragment_new_kyc_base_info
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both actions switch the document type; if no type has been set yet, the current input is
        // first saved into the target type's field so updateCardType writes it back rather than
        // clearing it.
        cardTypeDialog = ChooseCardTypeDialog(context!!).apply {
            firstAction = {
                if (cardType == null) {
                    idNumber = requireView().findViewById<ClassicInputView>(R.id.cardInputView).getInputValue()
                }
                updateCardType(DocumentType.ID)
            }
            secondAction = {
                if (cardType == null) {
                    passportNumber =
                        requireView().findViewById<ClassicInputView>(R.id.cardInputView).getInputValue()
                }
                updateCardType(DocumentType.PASSPORT)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_country).setOnClickListener {
            // 110 is the request code onActivityResult checks before it reads the picked country.
            startActivityForResult<CountryCodeActivity>(110)
        }
        requireView().findViewById<ClassicInputView>(R.id.full_name).findViewById<EditText>(R.id.etInputValue)
            .addTextChangedListener(SubmitStateWatcher())
        requireView().findViewById<RelativeLayout>(R.id.rl_card_type).setOnClickListener {
            cardTypeDialog.show()
        }

        requireView().findViewById<ClassicInputView>(R.id.cardInputView).findViewById<EditText>(R.id.etInputValue)
            .addTextChangedListener(CardNumberWatcher())
        // Copies type and country to the parent activity before the request starts, then sends the
        // basic identity on an IO thread and handles the reply on the main thread.
        requireView().findViewById<TextView>(R.id.btn_next).setOnClickListener {
            rootActivity.cardType = cardType!!
            rootActivity.countryCode = countryCode
            addDisposable(Observable.create<Boolean> {
                // The emitted Boolean is whether the server reports the KYC state as SUBMITTED; an
                // exception thrown here reaches the error branch below.
                val resp = JaltanoApi.getInstance().submitBasicIdentity(
                    IdentityDocument.IdentityDocumentBuilder()
                        .setNation(countryCode)
                        .setName(requireView().findViewById<ClassicInputView>(R.id.full_name).getInputValue().trim())
                        .setDocType(
                            when (cardType!!) {
                                DocumentType.PASSPORT -> IdentityDocument.IdentityDocumentType.PASSPORT
                                DocumentType.ID -> IdentityDocument.IdentityDocumentType.ID_CARD
                            }
                        )
                        .setDocNumber(
                            when (cardType!!) {
                                DocumentType.PASSPORT -> passportNumber.trim()
                                DocumentType.ID -> idNumber.trim()
                            }
                        )
                        .build()
                ).state == KycInfo.KycState.SUBMITTED
                // No onComplete is sent; firstElement ends the stream after this single value.
                if (!it.isDisposed) {
                    it.onNext(resp)
                }
            }
                .firstElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    // Cancelling the loading dialog disposes the request, so neither result branch
                    // runs after a cancel.
                    loadingDialog.setOnCancelListener {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                    }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ kycing ->
                    rootActivity.isVerifying = kycing && !UiUtils.isChina()
                    rootActivity.showIDCardFragment()
                }, {
                    // Token expiry is checked first; if the handler takes the error, nothing else
                    // is shown.
                    if (TokenExpiryHandler.handleTokenExpiry(it)) return@subscribe
                    if (it is HttpStatusException) {
                        val code = it.errorCode
                        // These two server error codes get their own snackbar messages; any other
                        // HTTP error, and any non-HTTP error, gets the generic error toast.
                        if (code == 40017) {
                            showSnackbarRes(one.big.R.string.account_identity_id_already, 1)
                        } else if (code == 42212) {
                            showSnackbarRes(one.big.R.string.account_identity_format_error, 1)
                        } else {
                            ErrorToaster.showError(it, activity, "")
                        }
                        return@subscribe
                    }
                    ErrorToaster.showError(it, activity, "")
                }))
        }
        // Starts on the ID type with its label and stored number, which also runs the first button
        // state check.
        updateCardType(DocumentType.ID)
        if (LanguageUtils.isChinese()) {
            requireView().findViewById<TextView>(R.id.tv_country).text = "俄罗斯"
        } else {
            requireView().findViewById<TextView>(R.id.tv_country).text = "Russia"
        }
        // The default country is set here, together with a label in the current language; China
        // mode then hides the country row and overrides the code to CHN.
        countryCode = "RUS"
        if (UiUtils.isChina()) {
            requireView().findViewById<View>(R.id.nationTitle).setGone()
            (requireView().findViewById<TextView>(R.id.tv_country).parent as ViewGroup).setGone()
            countryCode = "CHN"
        }
        requireView().findViewById<ClassicInputView>(R.id.cardInputView)
            .setTitle(one.big.R.string.account_identity_id_card)
        requireView().findViewById<ClassicInputView>(R.id.cardInputView)
            .setHint(one.big.R.string.account_identity_please_input_id_number)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignored unless the country picker returned OK with data; the label comes from the name
        // extra and the code from the code extra.
        if (requestCode == 110 && resultCode == Activity.RESULT_OK && data != null) {
            requireView().findViewById<TextView>(R.id.tv_country).text = data.getStringExtra("name")
            countryCode = data.getStringExtraOrEmpty("code")
            // For CHN the type selector is hidden and the type is forced to ID without calling
            // updateCardType, so the label and text are set directly here.
            if (countryCode == "CHN") {
                requireView().findViewById<RelativeLayout>(R.id.rl_card_type).visibility = View.GONE
                cardType = DocumentType.ID
                requireView().findViewById<ClassicInputView>(R.id.cardInputView).findViewById<TextView>(R.id.titleView)
                    .textResource = one.big.R.string.account_identity_id_card
                requireView().findViewById<ClassicInputView>(R.id.cardInputView)
                    .setHint(one.big.R.string.account_identity_please_input_id_number)
                requireView().findViewById<ClassicInputView>(R.id.cardInputView).findViewById<EditText>(R.id.etInputValue)
                    .setText(idNumber)
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rl_card_type).visibility = View.VISIBLE
                requireView().findViewById<ClassicInputView>(R.id.cardInputView).findViewById<TextView>(R.id.titleView)
                    .textResource = one.big.R.string.account_identity_id_card_number
                requireView().findViewById<ClassicInputView>(R.id.cardInputView)
                    .setHint(one.big.R.string.account_identity_please_input_id_card_number)
                // Re-applies the current type so the label and the restored number match it; with
                // a null type this does nothing.
                updateCardType(cardType)
            }
            updateSubmitButton()
        }
    }

    /**
     * Sets cardType before writing the text: setText fires CardNumberWatcher, which then stores
     * the value back into the field of the new type, not the old one.
     */
    private fun updateCardType(ae: DocumentType?) {
        if (ae == null) return
        cardType = ae
        when (ae) {
            DocumentType.PASSPORT -> {
                requireView().findViewById<TextView>(R.id.cardTypeTextView).textResource =
                    one.big.R.string.account_identity_passport
                requireView().findViewById<ClassicInputView>(R.id.cardInputView).findViewById<EditText>(R.id.etInputValue)
                    .setText(passportNumber)
            }
            DocumentType.ID -> {
                requireView().findViewById<TextView>(R.id.cardTypeTextView).textResource =
                    one.big.R.string.account_identity_id_card
                requireView().findViewById<ClassicInputView>(R.id.cardInputView).findViewById<EditText>(R.id.etInputValue)
                    .setText(idNumber)
            }
        }
        val editText = requireView().findViewById<ClassicInputView>(R.id.cardInputView)
            .findViewById<EditText>(R.id.etInputValue)
        // After setText, a focused input gets its cursor moved to the end of the restored number.
        if (editText.hasFocus()) {
            editText.setSelection(requireView().findViewById<ClassicInputView>(R.id.cardInputView).getInputValue().length)
        }
        updateSubmitButton()
    }

    private fun updateSubmitButton() {
        // True only when the number stored for the current type is non-blank; a null type gives
        // false. Example: PASSPORT with passportNumber of spaces only gives false, so the button
        // stays disabled.
        val idCardNumberFilled = cardType?.run {
            when (this) {
                DocumentType.PASSPORT -> {
                    passportNumber.isNotBlank()
                }
                DocumentType.ID -> {

                    idNumber.isNotBlank()
                }
            }
        } ?: false
        requireView().findViewById<TextView>(R.id.btn_next).isEnabled = requireView().findViewById<ClassicInputView>(R.id.full_name).getInputValue().isNotBlank()
                && countryCode.isNotBlank()
                && idCardNumberFilled
    }

    /**
     * Open so that CardNumberWatcher can store the number first and then reuse this recheck.
     */
    internal open inner class SubmitStateWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            updateSubmitButton()
        }
    }

    private inner class CardNumberWatcher : SubmitStateWatcher() {
        override fun afterTextChanged(s: Editable?) {
            // Routes the new text into the field of the active type, so the ID and passport
            // numbers never overwrite each other.
            when (cardType) {
                DocumentType.PASSPORT -> passportNumber = s.toString()
                DocumentType.ID -> idNumber = s.toString()
                null -> {}
            }
            super.afterTextChanged(s)
        }
    }
}
