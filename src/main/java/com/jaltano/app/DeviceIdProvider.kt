package com.jaltano.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import java.io.File
import java.io.InputStream
import java.util.UUID

object DeviceIdProvider {
    @JvmField
    val instance = this

    @JvmField
    val Instance = this


    /**
     * Kept outside app-private storage, so this copy survives clearing the app's data.
     */
    private val appDir = File("${Environment.getExternalStorageDirectory()}/ExampleApp")

    /**
     * The external copy wins over preferences and is copied into them. Otherwise the preference
     * value or a new UUID is used and written to both places.
     */
    fun getDeviceId(context: Context): String {

        // A blank result, including the "" returned when permission or storage is missing, falls
        // back to preferences.
        val deviceId = readStoredDeviceId(context).ifBlank { null }
        if (deviceId != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("my_device_id", deviceId).apply()
            return deviceId
        }

        return PreferenceManager.getDefaultSharedPreferences(context).run {
            getString("my_device_id", "")
                ?.takeIf {
                    it.isNotBlank()
                }
                ?: generateDeviceId()
        }.also {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("my_device_id", it)
                .apply()
            writeStoredDeviceId(context, it)
        }
    }

    private fun generateDeviceId(): String {
        return UUID.randomUUID().toString()
    }

    private fun readStoredDeviceId(context: Context): String {
        var storedId = ""

        // Without WRITE_EXTERNAL_STORAGE or mounted storage, "" is returned.
        val permission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return storedId
        }
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return storedId
        }

        // From Android Q the ID lives in a MediaStore audio entry named config.mp3 under
        // Notifications/ExampleApp/; earlier versions use a hidden .config file.
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            val contentResolver = context.contentResolver
            val projection = arrayOf(MediaStore.Audio.Media._ID)
            val selection = "relative_path = ? and _display_name = ?"
            val selectionArgs = arrayOf("Notifications/ExampleApp/", "config.mp3")
            val sortOrder: String? = null
            // A failed query counts as no stored ID.
            val cursor = try {
                contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                )
            } catch (e: Exception) {
                null
            }
            // Only the first matching entry is read; its whole content, unchanged, is the ID.
            if (cursor != null && cursor.moveToFirst()) {
                val audioId = cursor.getLong(0)
                val uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    audioId
                )
                cursor.close()
                // Read errors are ignored and leave storedId empty.
                try {
                    val inputStream: InputStream? = contentResolver.openInputStream(uri)
                    if (inputStream != null) {
                        storedId = inputStream.reader(Charsets.UTF_8).readText()
                        inputStream.close()
                    }
                } catch (e: Exception) {
                }
            }
        } else {
            val config = File("$appDir/.config")
            if (config.exists()) {
                storedId = config.readText()
            }
        }

        return storedId
    }

    private fun writeStoredDeviceId(context: Context, deviceId: String) {
        val permission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            return
        }

        if (SDK_INT >= Build.VERSION_CODES.Q) {
            val contentResolver = context.contentResolver
            val projection = arrayOf(MediaStore.Audio.Media._ID)
            val selection = "relative_path = ? and _display_name = ?"
            val selectionArgs = arrayOf("Notifications/ExampleApp/", "config.mp3")
            val sortOrder: String? = null
            val cursor = try {
                contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                )
            } catch (e: Exception) {
                null
            }
            // An existing entry is never overwritten, so an ID already stored externally stays the
            // one returned later.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close()
                return
            } else {
                cursor?.close()
            }

            val values = ContentValues()
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, "config.mp3")
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Notifications/ExampleApp/")
            // Insert or write failures are ignored; the ID is still kept in preferences.
            try {
                val uri: Uri? =
                    contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    val outputStream = contentResolver.openOutputStream(uri)
                    if (outputStream != null) {
                        outputStream.write(deviceId.toByteArray(Charsets.UTF_8))
                        outputStream.flush()
                        outputStream.close()
                    }
                }
            } catch (e: Exception) {
            }
        } else {
            // Below Q the .config file is rewritten on every call.
            appDir.mkdirs()
            try {
                val config = File("$appDir/.config")
                config.createNewFile()
                config.writeText(deviceId)
            } catch (e: Exception) {
            }
        }
    }
}
