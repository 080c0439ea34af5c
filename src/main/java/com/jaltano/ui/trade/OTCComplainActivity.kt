package com.jaltano.ui.trade

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jaltano.JaltanoConfig
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.otc.IOTCComplainReason
import com.jaltano.ui.ComplainImageDialog
import com.jaltano.ui.ComplainReasonDialog
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ErrorToaster
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import one.big.R

/**
 * Complaint about an OTC order: the user picks one of the reasons loaded by
 * ActivityNavigator.openComplainReasons (extra "complain_reason"), may describe the problem and
 * attach one photo, then submits. The photo is uploaded first (otc: POST v2/complain/upload) and
 * its path goes into the complaint (otc: POST v2/complain/create) for the order in
 * "order_number". The screen closes after the complaint is accepted.
 */
class OTCComplainActivity : BaseActivity() {

    private lateinit var reasons: List<IOTCComplainReason>
    private lateinit var orderNumber: String
    private var reasonId: Int? = null
    private var imageFile: File? = null
    private var cameraFile: File? = null
    private lateinit var rxPermissions: RxPermissions
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otc_complain)
        @Suppress("UNCHECKED_CAST")
        reasons = (intent.getSerializableExtra("complain_reason") as? List<IOTCComplainReason>) ?: emptyList()
        orderNumber = intent.getStringExtra("order_number") ?: ""
        rxPermissions = RxPermissions(this)
        loadingDialog = LoadingDialog(this).apply { setCanceledOnTouchOutside(false) }

        findViewById<ImageView>(R.id.complainBackIv).setOnClickListener { finish() }
        findViewById<View>(R.id.complainReasonLayout).setOnClickListener { showReasons() }
        findViewById<View>(R.id.complainAddImageIv).setOnClickListener { showImageSourceDialog() }
        findViewById<View>(R.id.complainImageIv).setOnClickListener { showImageSourceDialog() }
        findViewById<View>(R.id.complainDeleteImageIv).setOnClickListener { showImage(null) }
        findViewById<View>(R.id.complainSubmitTv).setOnClickListener { submit() }
        refreshSubmit()
    }

    private fun showReasons() {
        ComplainReasonDialog(this, reasons).apply {
            onReasonSelected = { content, id ->
                reasonId = id
                this@OTCComplainActivity.findViewById<TextView>(R.id.complainReasonTv).text = content
                refreshSubmit()
            }
        }.show()
    }

    private fun refreshSubmit() {
        // A reason is required; the description and the photo are optional.
        findViewById<View>(R.id.complainSubmitTv).isEnabled = reasonId != null
    }

    private fun showImageSourceDialog() {
        ComplainImageDialog(this).apply {
            firstAction = { requestCamera() }
            secondAction = { requestGallery() }
        }.show()
    }

    private fun requestGallery() {
        addDisposable(rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
            if (granted) {
                startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_GALLERY)
            } else {
                showSuccessMessage(getString(R.string.str_common_permission_acquisition_failed_message), 1)
            }
        })
    }

    private fun requestCamera() {
        addDisposable(rxPermissions.request(Manifest.permission.CAMERA).subscribe { granted ->
            if (granted) {
                val file = AccountActions.createCacheTempFile()
                cameraFile = file
                val uri = if (Build.VERSION.SDK_INT >= 24) {
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                } else {
                    Uri.fromFile(file)
                }
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .putExtra("output", uri)
                startActivityForResult(intent, REQUEST_CAMERA)
            } else {
                showSuccessMessage(getString(R.string.str_common_permission_acquisition_failed_message), 1)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CAMERA -> showImage(cameraFile)
            REQUEST_GALLERY -> data?.data?.let { uri ->
                // The picked image is copied into a cache file so preview and upload read a File.
                val file = AccountActions.createCacheTempFile()
                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                showImage(file)
            }
        }
    }

    private fun showImage(file: File?) {
        imageFile = file
        findViewById<View>(R.id.complainAddImageIv).visibility = if (file == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.complainImageLayout).visibility = if (file == null) View.GONE else View.VISIBLE
        if (file != null) {
            Glide.with(this)
                .load(file)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(findViewById<ImageView>(R.id.complainImageIv))
        }
    }

    private fun submit() {
        val reason = reasonId ?: return
        val detail = findViewById<EditText>(R.id.complainDetailEt).text.toString().trim()
        val file = imageFile
        addDisposable(Single.create<Any> { emitter ->
            val api = JaltanoConfig.getOtcApi()
            val picture = if (file != null) api.uploadImage(AccountActions.compressImage(file)).path else null
            api.createComplain(orderNumber, reason, if (TextUtils.isEmpty(detail)) null else detail, picture)
            if (!emitter.isDisposed) emitter.onSuccess(orderNumber)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { disposable ->
                loadingDialog.show()
                loadingDialog.setOnCancelListener { if (!disposable.isDisposed) disposable.dispose() }
            }
            .doFinally { loadingDialog.dismiss() }
            .subscribe({
                showSuccessMessage(getString(R.string.otc_complain_submitted), 1)
                setResult(Activity.RESULT_OK)
                finish()
            }, { error ->
                if (!TokenExpiryHandler.handleTokenExpiry(error)) ErrorToaster.showError(error, this, null)
            }))
    }

    companion object {
        private const val REQUEST_CAMERA = 109
        private const val REQUEST_GALLERY = 108
    }
}
