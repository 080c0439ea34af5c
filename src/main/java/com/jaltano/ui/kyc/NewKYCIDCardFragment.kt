package com.jaltano.ui.kyc

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.JaltanoApi
import com.jaltano.ui.account.DocumentType
import com.jaltano.ui.account.NewKYCActivity
import com.jaltano.ui.account.PhotoSide
import com.jaltano.ui.account.sendUploadImage
import com.jaltano.util.ErrorToaster
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import one.big.R
import java.io.File

/**
 * Second step of the basic KYC: photos of the document chosen in the first step, the front and,
 * for an ID card, the back. Both are uploaded as KYC attachments, then the face check follows.
 */
class NewKYCIDCardFragment : AbsNewKYCFragment() {

    private var frontFile: File? = null
    private var backFile: File? = null

    override fun getLayoutId(): Int = R.layout.fragment_new_kyc_id_card

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val root = requireView()
        root.findViewById<ImageView>(R.id.frontImage).setOnClickListener { KycPhotoPicker.pick(this, REQUEST_FRONT) }
        root.findViewById<ImageView>(R.id.backImage).setOnClickListener { KycPhotoPicker.pick(this, REQUEST_BACK) }
        root.findViewById<TextView>(R.id.submitButton).setOnClickListener { submit() }
        updateViews()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) updateViews()
    }

    private fun needsBack(): Boolean =
            (activity as? NewKYCActivity)?.let { it.isCardTypeSet() && it.cardType == DocumentType.PASSPORT } != true

    private fun updateViews() {
        val root = view ?: return
        root.findViewById<ImageView>(R.id.backImage).visibility = if (needsBack()) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.submitButton).isEnabled = frontFile != null && (!needsBack() || backFile != null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_FRONT -> KycPhotoPicker.onResult(this, resultCode, data, view?.findViewById(R.id.frontImage))?.let { frontFile = it }
            REQUEST_BACK -> KycPhotoPicker.onResult(this, resultCode, data, view?.findViewById(R.id.backImage))?.let { backFile = it }
        }
        updateViews()
    }

    private fun submit() {
        val front = frontFile ?: return
        var uploads = sendUploadImage("", PhotoSide.front, front)
        val back = backFile
        if (needsBack() && back != null) {
            uploads = uploads.concatWith(sendUploadImage("", PhotoSide.back, back))
        }
        addDisposable(uploads.toList().toObservable()
                .concatMap {
                    // The liveness challenge of the face step is created once the photos are in.
                    io.reactivex.Observable.fromCallable { JaltanoApi.getInstance().createLivenessVerify() }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable ->
                    loadingDialog.show()
                    loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
                }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({ challenge ->
                    rootActivity.kycInfo = challenge
                    rootActivity.showSubmitFragment()
                }, { ErrorToaster.showError(it, activity, "") }))
    }

    companion object {
        private const val REQUEST_FRONT = 131
        private const val REQUEST_BACK = 132
    }
}
