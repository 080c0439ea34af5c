package com.jaltano.util

import android.app.Activity
import com.jaltano.model.AssetPair
import com.jaltano.model.WarningList
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * UI helpers under the object name some screens use; each hands the work to UiUtilsKt.
 */
object UiUtils {
    @JvmStatic
    fun dp(dp: Int): Int = dpToPx(dp)

    @JvmStatic
    fun dpFloat(dp: Int): Float = dpToPx(dp).toFloat()

    @JvmStatic
    fun getScreenWidth(): Int = com.jaltano.util.getScreenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = com.jaltano.util.getScreenHeight()

    @JvmStatic
    fun showRiskWarnings(act: Activity, assetPair: AssetPair?, warnings: List<WarningList.Warning>) =
        showRiskWarningDialog(act, assetPair, warnings)

    /** The server's time format (ISO 8601, UTC). */
    @JvmStatic
    fun getServerTimeFormat(): SimpleDateFormat = isoDateFormat

    /** Whether the app runs in Chinese for mainland China (zh-CN). */
    @JvmStatic
    fun isChina(): Boolean {
        val locale = Locale.getDefault()
        return locale.language == "zh" && (locale.country == "CN" || locale.country.isEmpty())
    }
}
