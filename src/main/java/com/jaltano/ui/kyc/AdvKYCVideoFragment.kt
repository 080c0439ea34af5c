/*
 * Records the advanced KYC pledge video, uploads it and then submits the whole advanced KYC
 * request, closing the activity on success. Tapping the preview plays the existing video in
 * VideoPlayerActivity. With no video, it asks for camera and audio permission and starts
 * AdvRecordVideoActivity with the pledge text, and the file path that comes back becomes
 * videoFile. Submit uploads videoFile with the Qiniu short-video uploader using the parent
 * activity's token, sets submitted and calls submitVerification; once submitted is set, later taps
 * call submitVerification directly. The clear button deletes the video and restores the
 * placeholder.
 */
package com.jaltano.ui.kyc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.qiniu.pili.droid.shortvideo.PLShortVideoUploader
import com.qiniu.pili.droid.shortvideo.PLUploadResultListener
import com.qiniu.pili.droid.shortvideo.PLUploadSetting
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import one.big.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject

class AdvKYCVideoFragment : AbsAdvKYCFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_adv_kyc_video
    private lateinit var rxPermissions: RxPermissions
    /**
     * Recorded video returned by AdvRecordVideoActivity; while null, a tap on the preview starts
     * recording and submit stays disabled.
     */
    private var videoFile: File? = null
    /**
     * True once videoFile uploaded successfully, so a retry after a failed submitVerification does
     * not upload the video again.
     */
    private var submitted = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rxPermissions = RxPermissions(this)

        // Restores the empty state (white rounded background, 10 dp padding, video icon), deletes
        // the file from disk and disables submit through refreshSubmitButton.
        view!!.findViewById<ImageView>(ViewIds.clearVideoButton).setOnClickListener { clearButton ->
            view!!.findViewById<ImageView>(ViewIds.selfieView).background =
                GradientDrawable().apply {
                    cornerRadius = 4.dpToPx().toFloat()
                    setColor(ColorStateList.valueOf(Color.WHITE))
                }
            view!!.findViewById<ImageView>(ViewIds.selfieView).setPadding(10.dpToPx(), 10.dpToPx(), 10.dpToPx(), 10.dpToPx())
            view!!.findViewById<ImageView>(ViewIds.selfieView).setImageResource(R.drawable.ic_adv_kyc_video)
            clearButton.visibility = View.GONE
            videoFile?.delete()
            videoFile = null
            refreshSubmitButton()
        }
        view!!.findViewById<ImageView>(ViewIds.selfieView).background =
            GradientDrawable().apply {
                cornerRadius = 4.dpToPx().toFloat()
                setColor(ColorStateList.valueOf(Color.WHITE))
            }
        view!!.findViewById<ImageView>(ViewIds.selfieView).setOnClickListener {
            // With a video present, a tap plays it; the null check that follows makes sure a
            // single tap never also starts a recording.
            when {
                videoFile != null -> AnkoInternals.internalStartActivity(requireActivity(), VideoPlayerActivity::class.java, arrayOf("path" to videoFile!!.absolutePath))
            }
            if (videoFile == null) {
                rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    .subscribe { granted ->
                        if (granted) {
                            // The pledge text from advInfo is passed as "confirm_text" for the
                            // recording screen, and the result comes back to onActivityResult.
                            startActivityForResult(AnkoInternals.createIntent(requireActivity(), AdvRecordVideoActivity::class.java, arrayOf("confirm_text" to rootActivity.advInfo.pledgeText)), 115)
                        } else {
                            showSnackbar(getString(R.string.str_common_permission_acquisition_failed_message), 1)
                        }
                    }
            }
        }
        view!!.findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            if (submitted) {
                submitVerification()
            } else {
                val uploadToken = rootActivity.advInfo.advVideoUploadToken
                // The uploader is created and started inside the subscribe callback, and its
                // outcome arrives through the listener rather than a return value; there is no
                // subscribeOn, so it starts on the subscribing thread, which is the main thread in
                // this click handler.
                addDisposable(Observable.create(ObservableOnSubscribe<Any> { emitter ->
                    val mShortVideoUploader = PLShortVideoUploader(activity, PLUploadSetting().setHttpsEnabled(true))
                    mShortVideoUploader.setUploadResultListener(object : PLUploadResultListener {
                        override fun onUploadVideoSuccess(result: JSONObject?) {
                            if (!emitter.isDisposed) {
                                emitter.onNext("success")
                            }
                        }

                        override fun onUploadVideoFailed(error: Int, errorMessage: String?) {
                            if (!emitter.isDisposed) {
                                // A null error message is replaced by the common_try_again string.
                                emitter.onError(KycException(error, errorMessage ?: getString(R.string.common_try_again)))
                            }
                        }
                    })
                    mShortVideoUploader.startUpload(videoFile!!.absolutePath, uploadToken.fileName, uploadToken.token)
                })
                    .firstElement()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { disposable ->
                        loadingDialog.show()
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .subscribe(Consumer {
                        // The loading dialog is left showing here; submitVerification shows it
                        // again and dismisses it in its own doFinally.
                        submitted = true
                        submitVerification()
                    }, Consumer { error ->
                        loadingDialog.dismiss()
                        // This chain has no doFinally, so the error path dismisses the dialog
                        // itself; a 401 closes the activity, other KYC errors show their message
                        // and anything else goes to ErrorToaster.
                        if (error is KycException) {
                            if (error.code == 401) {
                                activity!!.finish()
                            } else {
                                showSnackbar(error.msg, 1)
                            }
                        } else {
                            ErrorToaster.showError(error, activity, null)
                        }
                    })
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK is handled as a recording result without checking requestCode, and data
        // must carry a "file_path" extra.
        when {
            resultCode == Activity.RESULT_OK -> {
                videoFile = File(data!!.getStringExtra("file_path"))
                // Glide loads a still frame of the video as the preview, with caching off so a new
                // recording is never hidden by a cached image.
                Glide.with(activity!!)
                    .load(videoFile)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(view!!.findViewById<ImageView>(ViewIds.selfieView).also { imageView ->
                        imageView.setPadding(0, 0, 0, 0)
                        imageView.backgroundColor = Color.TRANSPARENT
                    })
                // The clear button is shown only if the returned file actually exists.
                view!!.findViewById<ImageView>(ViewIds.clearVideoButton).visibility = if (videoFile!!.exists()) View.VISIBLE else View.GONE
                submitted = false
                refreshSubmitButton()
            }
        }
    }

    /**
     * Calls submitAdvancedKyc on the io scheduler and emits only after it returns, so an exception
     * from the call reaches the error consumer. On success the activity finishes. On error,
     * TokenExpiryHandler gets the first chance, and only errors it does not handle are shown by
     * ErrorToaster.
     */
    private fun submitVerification() {
        addDisposable(Observable.create(ObservableOnSubscribe<Any> { emitter ->
            JaltanoApi.getInstance().also {
                // The return value is ignored; only a thrown exception counts as failure.
                it.submitAdvancedKyc()
            }
            if (!emitter.isDisposed) {
                emitter.onNext("success")
            }
        })
            .firstElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer { disposable ->
                loadingDialog.show()
                loadingDialog.setOnCancelListener {
                    if (!disposable.isDisposed) {
                        disposable.dispose()
                    }
                }
            })
            .doFinally { loadingDialog.dismiss() }
            .subscribe(Consumer {
                activity!!.finish()
            }, Consumer { error ->
                if (!TokenExpiryHandler.handleTokenExpiry(error)) {
                    ErrorToaster.showError(error, activity, null)
                }
            })
        )
    }

    private fun refreshSubmitButton() {
        // Enabled only when videoFile is set and still exists on disk; null gives false.
        view!!.findViewById<TextView>(ViewIds.submitButton).isEnabled = videoFile?.exists() ?: false
    }
}
