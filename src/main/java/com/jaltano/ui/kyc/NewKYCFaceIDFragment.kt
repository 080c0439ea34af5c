/*
 * Runs the final KYC step in one of two modes, chosen by whether rootActivity.kycInfo is set.
 * Without kycInfo it is a plain selfie, taken by camera or picked from the gallery, which Next
 * uploads as the portrait before submitting basic KYC and finishing the activity. With kycInfo it
 * is a liveness check run in LivenessActivity, using the motions and difficulty from
 * kycInfo.config. In that mode the first returned frame is uploaded, then the detector's score and
 * ids go to updateLivenessVerify and the returned state is handed to rootActivity. Every branch
 * comes back through onActivityResult, keyed by request codes 108 (gallery), 109 (camera) and 118
 * (liveness).
 */
package com.jaltano.ui.kyc

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import cn.welvarex.liveness.ui.LivenessActivity
import cn.welvarex.liveness.util.DetectResult

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.megvii.meglive_sdk.manager.MegLiveManager
import com.jaltano.HttpStatusException
import com.jaltano.JaltanoApi
import one.big.R.id as ViewIds
import com.jaltano.activity.AbsActivity
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.StateResponse
import com.jaltano.model.VerificationChallenge
import com.jaltano.ui.account.AccountActions
import com.jaltano.ui.account.PhotoSide
import com.jaltano.util.ErrorToaster
import com.jaltano.util.dpToPx
import com.jaltano.util.encode
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.saveBitmapToCache
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.Single

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import one.big.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textResource

class NewKYCFaceIDFragment : AbsNewKYCFragment() {
    private val liveManager = MegLiveManager.getInstance()
    /**
     * Target file the camera app writes into. It is set just before the capture intent is launched
     * and becomes the selfie when result 109 returns.
     */
    private var cameraFile: File? = null
    /**
     * Selfie that Next uploads in selfie mode. It is set from either the gallery copy or
     * cameraFile, and Next is enabled only while it names an existing file.
     */
    private var photoFile: File? = null
    /**
     * Assigned in onActivityCreated, so every permission request below must run after that.
     */
    private lateinit var rxPermissions: RxPermissions

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        liveManager.setManifestPack(activity, "com.jaltano")
        rxPermissions = RxPermissions(this)

        //ui
        val drawable = ShapeDrawable(OvalShape())
        // One ShapeDrawable instance is shared by all three tip dots, so a later change to its
        // paint would recolor all three together.
        drawable.paint.color = activity.resolveThemeColor(R.attr.b1_blue)
        view?.findViewById<View>(ViewIds.tipDot1)!!.background = drawable
        view?.findViewById<View>(ViewIds.tipDot2)!!.background = drawable
        view?.findViewById<View>(ViewIds.tipDot3)!!.background = drawable
        val selfieImageView = view?.findViewById<ImageView>(ViewIds.selfieView)
        // White rounded background behind the selfie placeholder. It stays until loadSelfieInto
        // clears it when a photo arrives.
        val shape = GradientDrawable()
        shape.cornerRadius = dpToPx(4).toFloat()
        shape.color = ColorStateList.valueOf(Color.WHITE)
        selfieImageView!!.background = shape

        // event
        view?.findViewById<ImageView>(ViewIds.selfieView)!!.setOnClickListener(this::onSelfieClick)
        // Once kycInfo is set, the start image and the Next button both lead to
        // requestLivenessPermissions, so the liveness check can be started from either.
        view?.findViewById<ImageView>(ViewIds.faceIdStartImage)!!.setOnClickListener(this::onStartLivenessClick)
        view?.findViewById<TextView>(ViewIds.nextStep)!!.setOnClickListener(this::onNextClick)
    }

    private fun onSelfieClick(view: View) {
        showPhotoSourceDialog()
    }

    private fun onStartLivenessClick(view: View) {
        requestLivenessPermissions()
    }

    private fun onNextClick(view: View) {
        // Disabling the button for 800 ms swallows repeated taps that would otherwise start the
        // liveness screen or the upload more than once.
        view.isEnabled = false
        Handler().postDelayed({ view.isEnabled = true }, 800)

        // Liveness mode reruns the same flow as the start image. Selfie mode relies on Next being
        // enabled only after photoFile exists, which is what makes the photoFile!! below hold.
        if (rootActivity.kycInfo != null) {
            requestLivenessPermissions()
        } else {
            // FaceId pass, ignore result
            addDisposable(
                Observable.concat(
                    AccountActions.uploadImage(
                        "",
                        PhotoSide.portrait,
                        photoFile!!
                    ),
                    Single.create<Any> {
                        // concat subscribes to this Single only after the upload completes, so
                        // basic KYC is submitted only once the portrait is stored. An exception
                        // thrown here is turned by Single.create into an error for the consumer
                        // below.
                        JaltanoApi.getInstance().submitBasicKyc()
                        // Skips emitting when the subscription was disposed meanwhile, for example
                        // by cancelling the loading dialog.
                        if (!it.isDisposed) {
                            it.onSuccess("success")
                        }
                    }.toObservable()
                )
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer<Disposable> { disposable ->
                        loadingDialog.show()
                        // Cancelling the loading dialog disposes the whole chain, which stops the
                        // remaining request and skips the finish callback.
                        loadingDialog.setOnCancelListener { _ ->
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                        }
                    })
                    .doFinally { loadingDialog.dismiss() }
                    .subscribe(this::ignoreResult, Consumer<Throwable> {
                        // Token-expiry errors are left to TokenExpiryHandler. Any other error is
                        // shown as a toast and the user stays on this screen.
                        if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                            ErrorToaster.showError(it, activity, "")
                        }
                    }) {
                        // This completion callback runs only after both the upload and the
                        // submission succeed, and it closes the hosting activity.
                        activity!!.finish()
                    }
            )
        }
    }

    /**
     * Receives each item emitted by the selfie chain and drops it, since only completion and
     * errors matter there.
     */
    private fun ignoreResult(any: Any?) {
    }

    /**
     * Reapplies the mode every time the fragment becomes visible, reading rootActivity.kycInfo
     * afresh each time.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val livenessVerification = rootActivity.kycInfo
            // Liveness mode hides the selfie picker, shows the face-id layout and enables Next at
            // once, because no photo is needed first.
            if (livenessVerification != null) {
                view?.findViewById<TextView>(ViewIds.thirdStep)!!.textResource = R.string.account_identity_verify_face_id
                view?.findViewById<LinearLayout>(ViewIds.selfieLayout)!!.visibility = View.GONE
                view?.findViewById<LinearLayout>(ViewIds.faceIdLayout)!!.visibility = View.VISIBLE
                view?.findViewById<TextView>(ViewIds.nextStep)!!.textResource = R.string.account_identity_face_id_start
                view?.findViewById<TextView>(ViewIds.nextStep)!!.isEnabled = true
            } else {
                // In selfie mode, Next starts disabled and is re-enabled by updateNextButtonState
                // after a photo is picked or taken.
                view?.findViewById<TextView>(ViewIds.thirdStep)!!.textResource = R.string.account_identity_selfie
                view?.findViewById<LinearLayout>(ViewIds.selfieLayout)!!.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(ViewIds.faceIdLayout)!!.visibility = View.GONE
                view?.findViewById<TextView>(ViewIds.nextStep)!!.textResource = R.string.account_next_step
                view?.findViewById<TextView>(ViewIds.nextStep)!!.isEnabled = false
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_new_kyc_face_id
    }

    /**
     * Each request code matches the one passed to startActivityForResult: 108 from
     * requestStoragePermission, 109 from requestCameraPermission and 118 from
     * requestLivenessPermissions. Cancelled results fail the RESULT_OK checks and leave photoFile
     * and the views unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            108 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    activity?.contentResolver?.let { contentResolver ->
                        val uri = data.data!!
                        // The picked content URI is read through a file descriptor and copied into
                        // a fresh cache file, so the upload and the Glide load work on a local
                        // File. The use blocks close the descriptor and both streams afterwards.
                        contentResolver.openFileDescriptor(uri, "r")?.use { parcelFileDescriptor ->
                            val fileDescriptor = parcelFileDescriptor.fileDescriptor
                            if (fileDescriptor != null) {
                                val file = AccountActions.createCacheImageFile() // 创建文件
                                FileInputStream(fileDescriptor).use { inputStream ->
                                    FileOutputStream(file).use { outputStream ->
                                        val inputChannel = inputStream.channel // 打开图像文件的通道
                                        val outputChannel = outputStream.channel // 打开存储文件的通道
                                        // Copies from position 0 for the input channel's whole
                                        // size in a single call.
                                        inputChannel.transferTo(0, inputChannel.size(), outputChannel)
                                    }
                                }
                                photoFile = file
                                val selfieImageView = view?.findViewById<ImageView>(ViewIds.selfieView)
                                loadSelfieInto(file, selfieImageView!!)
                                updateNextButtonState()
                            }
                        }
                    }
                }
            }
            109 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote its output to cameraFile through EXTRA_OUTPUT, so no data
                    // intent is read here and cameraFile simply becomes the selfie.
                    photoFile = cameraFile
                    val selfieImageView = view?.findViewById<ImageView>(ViewIds.selfieView)
                    loadSelfieInto(photoFile!!, selfieImageView!!)
                    updateNextButtonState()
                }
            }
            118 -> { // Liveness result
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val result =
                        data.getSerializableExtra("key_detect_result") as DetectResult
                    val imageBytes = result.frames[0].data
                    var image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    // The bitmap is recycled inside the save callback, so it must not be touched
                    // after that point.
                    image.saveBitmapToCache(activity as AbsActivity) { file ->
                        image.recycle()
                        // store photo
                        addDisposable(
                            AccountActions.uploadImage("", PhotoSide.portrait, file)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doOnSubscribe(Consumer<Disposable> { disposable ->
                                    loadingDialog.show()
                                    loadingDialog.setOnCancelListener { _ ->
                                        if (!disposable.isDisposed) {
                                            disposable.dispose()
                                        }
                                    }
                                })
                                .subscribe(Consumer<Any> {
                                    // On success the loading dialog stays open.
                                    // submitLivenessResult dismisses it in its doFinally once the
                                    // verification call ends, so only the error path below
                                    // dismisses it here.
                                    submitLivenessResult(data, it)
                                }, Consumer<Throwable> {
                                    loadingDialog.dismiss()
                                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                                        ErrorToaster.showError(it, activity, "")
                                    }
                                })
                        )
                    }
                }
            }
        }
    }

    private fun showPhotoSourceDialog() {

        // Shows a picker whose layout holds the camera option as its first child and the gallery
        // option as its second. Each option closes the dialog before asking for its permission.
        val dialog = AlertDialog.Builder(activity!!).create()
        val view = View.inflate(activity, R.layout.view_get_picture_selector, null) as ViewGroup

        view.getChildAt(0).setOnClickListener {
            dialog.dismiss()
            requestCameraPermission()
        }
        view.getChildAt(1).setOnClickListener {
            dialog.dismiss()
            requestStoragePermission()
        }

        dialog.setView(view)
        dialog.show()
    }


    /**
     * Opens the system picker, filtered to images, only after read access is granted. A denial
     * shows a snackbar and nothing else.
     */
    private fun requestStoragePermission(): Disposable {
        return rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe {
                if (it) {
                    startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 108)
                } else {
                    showSnackbar(
                        getString(R.string.str_common_permission_acquisition_failed_message),
                        1
                    )
                }
            }
    }

    private fun requestCameraPermission() {
        rxPermissions.request(Manifest.permission.CAMERA)
            .subscribe {
                if (it) {
                    // A new cache file is created for each capture and exposed through the
                    // FileProvider authority built from the package name plus ".fileprovider". The
                    // write grant lets the camera app store the photo at that URI.
                    cameraFile = AccountActions.createCacheImageFile()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                activity!!,
                                context!!.packageName + ".fileprovider",
                                cameraFile!!
                            )
                        )
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    startActivityForResult(intent, 109)
                } else {
                    (activity as AbsActivity).showSuccessMessage(
                        getString(
                            R.string.str_common_permission_acquisition_failed_message
                        ), 1
                    )
                }
            }
    }

    /**
     * Disk and memory caching are both skipped, so the image is read from the given file rather
     * than from a copy Glide kept earlier. Padding and the white background are cleared so the
     * photo fills the view.
     */
    private fun loadSelfieInto(file: File, imageView: ImageView): ViewTarget<ImageView, Drawable> {
        return Glide.with(activity!!)
            .load(file)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
            .into(imageView.apply {
                setPadding(0, 0, 0, 0)
                backgroundColor = Color.TRANSPARENT
            })
    }

    private fun updateNextButtonState() {
        // A null photoFile, or one whose file is missing, leaves Next disabled; the elvis operator
        // turns the null case into false.
        view?.findViewById<TextView>(ViewIds.nextStep)!!.isEnabled = photoFile?.exists() ?: false
    }

    /**
     * RxPermissions emits one granted flag for the two permissions, which is true only when both
     * are granted. This method requires rootActivity.kycInfo to be set, since its config is read
     * with !!.
     */
    private fun requestLivenessPermissions() {
        rxPermissions
            .request(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .subscribe { granted ->
                if (granted) {
                    startActivityForResult(org.jetbrains.anko.internals.AnkoInternals.createIntent(
                        requireActivity(),
                        LivenessActivity::class.java,
                        arrayOf<Pair<String, Any?>>(
                            "cn.welvarex.liveness.motion" to rootActivity.kycInfo!!.config.sequence.map {
                                when (it) {
                                    VerificationChallenge.ChallengeConfig.ChallengeAction.BLINK -> cn.welvarex.liveness.enums.Motion.BLINK
                                    VerificationChallenge.ChallengeConfig.ChallengeAction.MOUTH -> cn.welvarex.liveness.enums.Motion.OPEN_MOUTH
                                    VerificationChallenge.ChallengeConfig.ChallengeAction.YAW -> cn.welvarex.liveness.enums.Motion.SHAKE_HEAD
                                    VerificationChallenge.ChallengeConfig.ChallengeAction.NOD -> cn.welvarex.liveness.enums.Motion.NOD_HEAD
                                }
                            }, "complexity" to when (rootActivity.kycInfo!!.config.complexity) {
                                // Complexity levels map by name, EASY through HELL, with no
                                // fallback branch.
                                VerificationChallenge.ChallengeConfig.ChallengeComplexity.EASY -> cn.welvarex.liveness.enums.Complexity.EASY
                                VerificationChallenge.ChallengeConfig.ChallengeComplexity.NORMAL -> cn.welvarex.liveness.enums.Complexity.NORMAL
                                VerificationChallenge.ChallengeConfig.ChallengeComplexity.HARD -> cn.welvarex.liveness.enums.Complexity.HARD
                                VerificationChallenge.ChallengeConfig.ChallengeComplexity.HELL -> cn.welvarex.liveness.enums.Complexity.HELL
                            }, "outType" to cn.welvarex.liveness.enums.OutType.SINGLE_IMAGE
                        )
                    ), 118)
                } else {
                    showSnackbar(
                        getString(R.string.str_common_permission_acquisition_failed_message),
                        1
                    )
                }
            }
    }

    /**
     * Reports the detector's outcome for the verification identified by kycInfo.id and hands the
     * returned state to rootActivity.
     */
    private fun submitLivenessResult(data: Intent, any: Any?) {
        val score =
            data.getDoubleExtra("key_detect_hack_score", Double.MAX_VALUE).toString()
        val imageId = data.getStringExtra("key_image_id")
        val requestId = data.getStringExtra("key_request_id")
        val verificationId = rootActivity.kycInfo!!.id
        addDisposable(
            Single.create<StateResponse> {
                // The payload is built by string templates, so a missing image or request id is
                // rendered as the text null inside quotes, for example "image_id":"null". The
                // bytes pass through encode() before the call.
                val hackResult =
                    "{\"status\":\"OK\", " + "\"hack_score\":\"$score\", \"request_id\":\"$requestId\", \"image_id\":\"$imageId\"}"
                it.onSuccess(
                    JaltanoApi.getInstance()
                        .updateLivenessVerify(
                            verificationId,
                            hackResult.toByteArray().encode()
                        )
                )
            }.toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally {
                    // Dismisses the loading dialog left open by the upload in the 118 branch,
                    // whether this request succeeds, fails or is disposed.
                    loadingDialog.dismiss()
                }
                .subscribe(Consumer<StateResponse> {
                    // The returned state is stored on rootActivity before refresh is called.
                    rootActivity.updateState(it.state)
                    rootActivity.refresh()
                }, Consumer<Throwable> {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                        // For HttpStatusException codes 42201 and 40010, retry is switched off on
                        // rootActivity and the screen is refreshed instead of showing a toast.
                        // Other errors are toasted unless the token handler consumed them.
                        if (it is HttpStatusException && (it.errorCode == 42201 || it.errorCode == 40010)) {
                            rootActivity.setRetryEnabled(false)
                            rootActivity.refresh()
                        } else {
                            ErrorToaster.showError(it, activity, "")
                        }
                    }
                })
        )
    }

}
