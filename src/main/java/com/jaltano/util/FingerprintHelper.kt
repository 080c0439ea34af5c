/*
 * Reports whether the device has fingerprint hardware and whether any fingerprint is enrolled,
 * through the platform FingerprintManager.
 */
package com.jaltano.util

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

class FingerprintHelper {
    companion object {

        /**
         * Returns false below API 23, when the service is missing, or when the cast or query
         * throws, since the exception is swallowed and result keeps its default.
         */
        fun isHardwareAvailable(context: Context): Boolean {
            var result = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val service = context.getSystemService(Context.FINGERPRINT_SERVICE)
                if (service != null) {
                    try {
                        result = (service as FingerprintManager).isHardwareDetected
                    } catch (e: Exception) {
                    }

                }
            }
            return result
        }

        /**
         * Uses the same fallbacks as isHardwareAvailable, so false cannot tell no enrolled
         * fingerprint apart from an unavailable service.
         */
        fun hasEnrolledFingerprints(context: Context): Boolean {
            var result = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val service = context.getSystemService(Context.FINGERPRINT_SERVICE)
                if (service != null) {
                    try {
                        result = (service as FingerprintManager).hasEnrolledFingerprints()
                    } catch (e: Exception) {
                    }

                }
            }
            return result
        }

    }
}
