package com.jaltano.ui.kyc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.jaltano.ui.account.createCacheImageFile
import java.io.File

/**
 * Picks an identity photo from the gallery for the KYC steps: [pick] opens the picker with a
 * request code, [onResult] copies the picked image into a cache file and shows it in the given
 * view.
 */
internal object KycPhotoPicker {

    fun pick(fragment: Fragment, requestCode: Int) {
        fragment.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), requestCode)
    }

    /** The copied file, or null when nothing was picked. */
    fun onResult(fragment: Fragment, resultCode: Int, data: Intent?, into: ImageView?): File? {
        val uri: Uri = data?.data ?: return null
        if (resultCode != Activity.RESULT_OK) return null
        val file = createCacheImageFile()
        fragment.requireActivity().contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        if (into != null) {
            Glide.with(fragment).load(file).into(into)
        }
        return file
    }
}
