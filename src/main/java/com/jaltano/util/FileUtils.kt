package com.jaltano.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FileUtils {
    /**
     * The file path behind a picked content: a file:// uri gives its path, a content:// uri the
     * MediaStore DATA column; null when there is none.
     */
    @JvmStatic
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) {
            return null
        }
        val projection = arrayOf(MediaStore.MediaColumns.DATA)
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0) {
                    return cursor.getString(index)
                }
            }
        }
        return null
    }
}
