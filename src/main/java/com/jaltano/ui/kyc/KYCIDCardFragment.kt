package com.jaltano.ui.kyc

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.JaltanoApi
import com.jaltano.model.IdentityCard
import com.jaltano.ui.account.ClassicInputView
import com.jaltano.ui.account.PhotoSide
import com.jaltano.ui.account.sendUploadImage
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.io.File

/**
 * Second step of the older KYC flow: the document kind and number and the photos of its front
 * (and, for an ID card, its back). The photos are uploaded, the document is stored on the KYC
 * request of the first step, and the selfie step follows.
 */
class KYCIDCardFragment : AbsKYCFragment() {

    private var cardType = IdentityCard.IdentityCardType.ID_CARD
    private var frontFile: File? = null
    private var backFile: File? = null

    override fun getLayoutId(): Int = R.layout.fragment_kyc_id_card

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val root = requireView()
        root.findViewById<TextView>(R.id.idCardTypeButton).setOnClickListener { selectType(IdentityCard.IdentityCardType.ID_CARD) }
        root.findViewById<TextView>(R.id.passportTypeButton).setOnClickListener { selectType(IdentityCard.IdentityCardType.PASSPORT) }
        root.findViewById<ImageView>(R.id.frontImage).setOnClickListener { KycPhotoPicker.pick(this, REQUEST_FRONT) }
        root.findViewById<ImageView>(R.id.backImage).setOnClickListener { KycPhotoPicker.pick(this, REQUEST_BACK) }
        root.findViewById<TextView>(R.id.submitButton).setOnClickListener { submit() }
        root.findViewById<ClassicInputView>(R.id.numberInput).findViewById<EditText>(R.id.etInputValue).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = updateSubmitButton()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        selectType(IdentityCard.IdentityCardType.ID_CARD)
    }

    private fun selectType(type: IdentityCard.IdentityCardType) {
        cardType = type
        val root = requireView()
        root.findViewById<TextView>(R.id.idCardTypeButton).isSelected = type == IdentityCard.IdentityCardType.ID_CARD
        root.findViewById<TextView>(R.id.passportTypeButton).isSelected = type == IdentityCard.IdentityCardType.PASSPORT
        root.findViewById<ImageView>(R.id.backImage).visibility =
                if (type == IdentityCard.IdentityCardType.ID_CARD) View.VISIBLE else View.GONE
        updateSubmitButton()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_FRONT -> KycPhotoPicker.onResult(this, resultCode, data, view?.findViewById(R.id.frontImage))?.let { frontFile = it }
            REQUEST_BACK -> KycPhotoPicker.onResult(this, resultCode, data, view?.findViewById(R.id.backImage))?.let { backFile = it }
        }
        updateSubmitButton()
    }

    private fun number(): String = requireView().findViewById<ClassicInputView>(R.id.numberInput).getInputValue().trim()

    private fun updateSubmitButton() {
        val ready = number().isNotEmpty() && frontFile != null &&
                (cardType == IdentityCard.IdentityCardType.PASSPORT || backFile != null)
        view?.findViewById<TextView>(R.id.submitButton)?.isEnabled = ready
    }

    private fun submit() {
        val front = frontFile ?: return
        val number = number()
        if (number.isEmpty()) {
            requireView().findViewById<ClassicInputView>(R.id.numberInput).updateErrorState(true)
            return
        }
        val reqId = rootActivity.reqId
        var uploads = sendUploadImage(reqId, PhotoSide.front, front)
        val back = backFile
        if (cardType == IdentityCard.IdentityCardType.ID_CARD && back != null) {
            uploads = uploads.concatWith(sendUploadImage(reqId, PhotoSide.back, back))
        }
        addDisposable(uploads.toList().toObservable()
                .concatMap {
                    Observable.fromCallable {
                        JaltanoApi.getInstance().updateKycIdentity(reqId,
                                IdentityCard.IdentityCardBuilder().setType(cardType).setNumber(number).build())
                        "success"
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ rootActivity.showSelfieFragment() }, { ErrorToaster.showError(it, activity, "") }))
    }

    companion object {
        private const val REQUEST_FRONT = 121
        private const val REQUEST_BACK = 122
    }
}
