package com.jaltano.ui.kyc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.jaltano.JaltanoApi
import com.jaltano.ui.account.PhotoSide
import com.jaltano.ui.account.sendUploadImage
import com.jaltano.util.ErrorToaster
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.io.File

/**
 * Last step of the older KYC flow: a photo of the holder with the document. It is uploaded, the
 * KYC request is submitted for review and the screen closes.
 */
class KYCSelfieFragment : AbsKYCFragment() {

    private var selfieFile: File? = null

    override fun getLayoutId(): Int = R.layout.fragment_kyc_selfie

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val root = requireView()
        root.findViewById<ImageView>(R.id.selfieView).setOnClickListener { KycPhotoPicker.pick(this, REQUEST_SELFIE) }
        root.findViewById<TextView>(R.id.submitButton).setOnClickListener { submit() }
        root.findViewById<TextView>(R.id.submitButton).isEnabled = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELFIE) {
            KycPhotoPicker.onResult(this, resultCode, data, view?.findViewById(R.id.selfieView))?.let { selfieFile = it }
            view?.findViewById<TextView>(R.id.submitButton)?.isEnabled = selfieFile != null
        }
    }

    private fun submit() {
        val file = selfieFile ?: return
        val reqId = rootActivity.reqId
        addDisposable(sendUploadImage(reqId, PhotoSide.portrait, file)
                .concatMap {
                    Observable.fromCallable {
                        JaltanoApi.getInstance().submitKycRequest(reqId)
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
                .subscribe({
                    Toast.makeText(rootActivity, R.string.str_identity_in_the_review, Toast.LENGTH_LONG).show()
                    rootActivity.setResult(Activity.RESULT_OK)
                    rootActivity.finish()
                }, { ErrorToaster.showError(it, activity, "") }))
    }

    companion object {
        private const val REQUEST_SELFIE = 123
    }
}
