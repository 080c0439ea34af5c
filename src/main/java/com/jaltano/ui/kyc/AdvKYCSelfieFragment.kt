/*
 * Lets the user supply a selfie for advanced KYC, either picked from the gallery or taken with the
 * camera, shows a preview, uploads it to Qiniu storage with the token held by the parent activity,
 * and then moves on to the video step. Tapping the selfie view opens a two-choice dialog. Each
 * choice asks for its own permission and starts an activity for result with code 108 or 109.
 * onActivityResult stores the image in selfieFile, previews it and refreshes the submit button.
 * The submit tap compresses selfieFile and uploads it behind a cancellable loading dialog, and
 * choosing a new image clears submitted so the next tap uploads again.
 */
package com.jaltano.ui.kyc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import one.big.R.id as ViewIds
import com.jaltano.ui.ComplainImageDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import one.big.R
import org.jetbrains.anko.backgroundColor

class AdvKYCSelfieFragment : AbsAdvKYCFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_adv_kyc_selfie
    private lateinit var rxPermissions: RxPermissions
    /**
     * The image that will be uploaded, set only in onActivityResult; submit stays disabled until
     * it points to an existing file.
     */
    private var selfieFile: File? = null
    /**
     * Output target handed to the camera app; it becomes selfieFile only when the capture returns
     * RESULT_OK.
     */
    private var cameraFile: File? = null
    /**
     * True after the current selfieFile uploaded successfully, so later submit taps skip the
     * upload; reset whenever a new image arrives.
     */
    private var submitted = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rxPermissions = RxPermissions(this)

        // White placeholder with 4 dp rounded corners, shown until loadSelfiePreview swaps in the
        // picture and makes the background transparent.
        view!!.findViewById<ImageView>(ViewIds.selfieView).background =
            GradientDrawable().apply {
                cornerRadius = 4.dpToPx().toFloat()
                setColor(ColorStateList.valueOf(Color.WHITE))
            }
        view!!.findViewById<ImageView>(ViewIds.selfieView).setOnClickListener {
            ComplainImageDialog(rootActivity).apply {
                firstAction = {
                    rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe { granted ->
                            if (granted) {
                                // The picked image comes back to onActivityResult under request
                                // code 108.
                                startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 108)
                            } else {
                                showSnackbar(getString(R.string.str_common_permission_acquisition_failed_message), 1)
                            }
                        }
                }
                secondAction = {
                    rxPermissions.request(Manifest.permission.CAMERA)
                        .subscribe { granted ->
                            if (granted) {
                                // The file is created before launching so the camera writes into a
                                // file this fragment owns; the FileProvider URI plus the write
                                // grant lets the external camera app write there.
                                cameraFile = AccountActions.createCacheImageFile()
                                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                val uri = FileProvider.getUriForFile(activity!!, "${this@AdvKYCSelfieFragment.context!!.packageName}.fileprovider", cameraFile!!)
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                startActivityForResult(intent, 109)
                            } else {
                                showSnackbar(getString(R.string.str_common_permission_acquisition_failed_message), 1)
                            }
                        }
                }
                show()
            }
        }
        view!!.findViewById<TextView>(ViewIds.submitButton).setOnClickListener {
            if (!submitted) {
                addDisposable(Observable.create(ObservableOnSubscribe<Any> { emitter ->
                    val compressedFile = AccountActions.compressImage(selfieFile!!)
                    val uploadToken = rootActivity.advInfo.selfieUploadToken
                    // The completion handler turns Qiniu's response into one signal: an OK
                    // response emits once, anything else errors with its status code and message,
                    // and the isDisposed check drops results that arrive after the user cancelled.
                    UploadManager(Configuration.Builder().useHttps(true).build())
                        .put(compressedFile, uploadToken.fileName, uploadToken.token,
                            UpCompletionHandler { _, info, _ ->
                                if (!emitter.isDisposed) {
                                    if (info.isOK()) {
                                        emitter.onNext("success")
                                    } else {
                                        emitter.onError(KycException(info.statusCode, info.error))
                                    }
                                }
                            }, null)
                })
                    .subscribeOn(Schedulers.io())
                    .firstElement()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { disposable ->
                        loadingDialog.show()
                        // Cancelling the loading dialog disposes the subscription, so a late
                        // upload completion is ignored.
                        loadingDialog.setOnCancelListener {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally { loadingDialog.dismiss() }
                    .subscribe(Consumer {
                        // With submitted set, a later tap, for example after returning from the
                        // video step, goes on without uploading again.
                        submitted = true
                        rootActivity.showVideoFragment()
                    }, Consumer { error ->
                        if (error is KycException) {
                            // A 401 status closes the hosting activity instead of showing a
                            // message.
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
            } else {
                // Already uploaded, so this goes straight to the next step.
                rootActivity.showVideoFragment()
            }
        }
    }

    // 108: image picked from the gallery, 109: photo taken with the camera
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            108 -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The gallery returns a content URI rather than a path, so the bytes are copied
                // through its file descriptor into a fresh cache file to give the upload a real
                // File; if no descriptor is returned, nothing changes.
                activity?.contentResolver?.openFileDescriptor(data.data!!, "r")?.use { parcelFileDescriptor ->
                    parcelFileDescriptor.fileDescriptor?.let { fileDescriptor ->
                    val selectedFile = AccountActions.createCacheImageFile()
                    FileInputStream(fileDescriptor).use { inputStream ->
                        FileOutputStream(selectedFile).use { outputStream ->
                            val inChannel = inputStream.channel
                            val outChannel = outputStream.channel
                            // Copies the whole source, from position 0 to its size, in one channel
                            // transfer.
                            inChannel.transferTo(0, inChannel.size(), outChannel)
                        }
                    }
                    selfieFile = selectedFile
                    loadSelfiePreview(selfieFile!!, view!!.findViewById(ViewIds.selfieView))
                    submitted = false
                    refreshSubmitButton()
                    }
                }
            }
            109 -> if (resultCode == Activity.RESULT_OK) {
                selfieFile = cameraFile
                loadSelfiePreview(selfieFile!!, view!!.findViewById(ViewIds.selfieView))
                submitted = false
                refreshSubmitButton()
            }
        }
    }

    /**
     * Turns off both disk and memory caching so the preview reads the file as it is now rather
     * than a cached copy, and clears the placeholder padding and background so the image fills the
     * view.
     */
    private fun loadSelfiePreview(file: File, into: ImageView) = Glide.with(activity!!)
        .load(file)
        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
        .into(into.also { imageView ->
            imageView.setPadding(0, 0, 0, 0)
            imageView.backgroundColor = Color.TRANSPARENT
        })

    private fun refreshSubmitButton() {
        // Enabled only when selfieFile is set and exists on disk; a null file gives false.
        view!!.findViewById<TextView>(ViewIds.submitButton).isEnabled = selfieFile?.exists() ?: false
    }
}
