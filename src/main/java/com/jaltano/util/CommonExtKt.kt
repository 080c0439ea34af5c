/*
 * Extension helpers shared across the app: string-based decimal arithmetic and formatting,
 * contract-amount and PnL maths for trading symbols and orders, image decoding and saving, and
 * view, tint and text-layout helpers. Most numeric helpers parse through toBigOrDefault, so null
 * or unparsable input becomes zero instead of throwing. A few helpers call BigDecimal(...)
 * directly and throw on bad input. Theme checks (isLightTheme, isDarkTheme) and the contract-mode
 * flags in AccountActions are read on every call, so the same input can give different output when
 * those settings change. Background work runs on io and delivers on the main thread through
 * ioToMain.
 */
@file:JvmName("CommonExtKt")

package com.jaltano.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.app.AppHolder
import com.jaltano.app.AppSettingsCache
import com.jaltano.app.DomainHolder
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.OrdersOpening
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.otc.IOTCOrder
import com.jaltano.ui.account.AccountActions
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import one.big.R

/**
 * Thresholds and divisors for formatAbbreviated; each bucket is tested from largest to smallest.
 */
private val THOUSAND = BigDecimal("1000")
private val MILLION = BigDecimal("1000000")
private val BILLION = BigDecimal("1000000000")

// 将链接中的 zh-cn 替换为当前语言, 不支持的语言使用 en-us
fun String.localizeLanguage(): String {
    // Example: a saved language of "ko-KR" becomes "ko-kr", and "fr-FR" falls back to "en-us".
    // Every occurrence of the lowercase "zh-cn" in the string is replaced, and the match is
    // case-sensitive.
    val savedLanguage = LanguageUtils.getSavedLanguage(AppHolder.getApp())
    val replacement = if ("zh-CN,zh-TW,ko-KR".contains(savedLanguage, ignoreCase = true)) {
        savedLanguage.lowercase(Locale.ROOT)
    } else {
        "en-us"
    }
    return replace("zh-cn", replacement)
}

// === BigDecimal 运算 ===

fun String.addDecimal(str: String): String {
    // Unparsable operands count as zero, and the result loses trailing zeros: "1.50" plus "2.5"
    // gives 4.00, which prints as "4".
    return toBigOrDefault(this).add(toBigOrDefault(str)).stripTrailingZeros().toPlainString()
}

fun String.subtractDecimal(str: String): String {
    return toBigOrDefault(this).subtract(toBigOrDefault(str)).stripTrailingZeros().toPlainString()
}

fun String.multiplyDecimal(str: String): String {
    return toBigOrDefault(this).multiply(toBigOrDefault(str)).stripTrailingZeros().toPlainString()
}

/**
 * Returns "0" for a zero or unparsable divisor instead of throwing. Otherwise the quotient is
 * rounded half-up to 8 places and keeps them: "1" divided by "4" gives "0.25000000".
 */
fun String.divideDecimal(str: String): String {
    val divisor = toBigOrDefault(str)
    if (divisor.compareTo(BigDecimal.ZERO) == 0) {
        return "0"
    }

    val dividend = toBigOrDefault(this)
    return dividend.divide(toBigOrDefault(str, 1), 8, BigDecimal.ROUND_HALF_UP).toPlainString()
}

/**
 * 安全地转换字符串为 BigDecimal
 */
@JvmOverloads
fun toBigOrDefault(string: String?, default: Int = 0): BigDecimal {
    // A null or unparsable string gives BigDecimal(default), so callers never handle a parse
    // failure.
    return string?.toBigDecimalOrNull() ?: BigDecimal(default)
}

/**
 * 去除尾部零, 结果为零时返回 "0"
 */
fun String.toPlainStripped(): String {
    // Unlike the helpers that use toBigOrDefault, BigDecimal(this) throws NumberFormatException on
    // unparsable text.
    return BigDecimal(this).toPlainStripped()
}

/**
 * The zero check covers every scale of zero, so "0.000" prints as "0" and never as a scaled zero.
 */
fun BigDecimal.toPlainStripped(): String =
    stripTrailingZeros().takeIf { toChecked -> toChecked.compareTo(BigDecimal.ZERO) != 0 }
        ?.toPlainString() ?: "0"

// === 精度格式化 ===

/**
 * 截断精度 (向零截断)
 */
@JvmOverloads
fun String.formatTruncated(precision: Int, stripTrailingZeros: Boolean = true): String {
    return toBigOrDefault(this).formatTruncatedDecimal(precision, stripTrailingZeros)
}

/**
 * BigDecimal 直接截断精度 (向零截断)
 */
@JvmOverloads
fun BigDecimal.formatTruncatedDecimal(precision: Int, stripTrailingZeros: Boolean = true): String {
    // ROUND_DOWN drops extra digits toward zero: -1.29 at precision 1 gives -1.2, and 1.29 gives
    // 1.2.
    val truncated = this.setScale(precision, BigDecimal.ROUND_DOWN)
    // With stripping, "1.50" at precision 2 prints as "1.5". Without it the string keeps exactly
    // precision decimals, as "1.50".
    return if (stripTrailingZeros) {
        truncated.stripTrailingZeros().takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.toPlainString()
            ?: "0"
    } else {
        truncated.toPlainString()
    }
}

/**
 * 四舍五入精度 (ROUND_HALF_UP)
 */
@JvmOverloads
fun String.formatRounded(precision: Int, stripTrailingZeros: Boolean = true): String {
    val num = toBigOrDefault(this)
    return num.formatRoundedDecimal(precision, stripTrailingZeros)
}

/**
 * BigDecimal 四舍五入精度
 */
fun BigDecimal.formatRoundedDecimal(precision: Int, stripTrailingZeros: Boolean): String {
    // Half-up rounding: 2.345 at precision 2 gives 2.35, and 2.344 gives 2.34.
    val rounded = this.setScale(precision, BigDecimal.ROUND_HALF_UP)
    return if (stripTrailingZeros) {
        rounded.stripTrailingZeros().takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.toPlainString()
            ?: "0"
    } else {
        rounded.toPlainString()
    }
}

/**
 * 远离零方向舍入 (ROUND_UP)
 * 举例: 1.234 保留1位 → 1.3 (与 formatTruncated(1)=1.2 不同)
 */
@JvmOverloads
fun String.formatAwayFromZero(precision: Int, stripTrailingZeros: Boolean = true): String {
    val num = toBigOrDefault(this)
    return num.formatAwayFromZeroDecimal(precision, stripTrailingZeros)
}

/**
 * BigDecimal 远离零方向舍入
 */
fun BigDecimal.formatAwayFromZeroDecimal(precision: Int, stripTrailingZeros: Boolean): String {
    // ROUND_UP moves away from zero for both signs: -1.21 at precision 1 gives -1.3.
    val rounded = this.setScale(precision, BigDecimal.ROUND_UP)
    return if (stripTrailingZeros) {
        rounded.stripTrailingZeros().takeIf { it.compareTo(BigDecimal.ZERO) != 0 }?.toPlainString()
            ?: "0"
    } else {
        rounded.toPlainString()
    }
}

/**
 * 按货币格式化价格精度
 * - BTC/ETH: >= 0.0001 → 4位精度, < 0.0001 → 6位精度
 * - 其他货币: 2位精度
 */
fun String.formatPriceByCurrency(currency: String): String {
    // Throws on unparsable input. No trailing zeros are stripped, so the output always has exactly
    // 2, 4 or 6 decimals.
    val num = BigDecimal(this)
    return when (currency) {
        "BTC", "ETH" -> {
            // Example: "0.00005" for BTC is below the cut-off, so it gets 6 places and becomes
            // "0.000050".
            val precision = if (num.abs() >= BigDecimal("0.0001")) 4 else 6
            num.setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString()
        }
        else -> num.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
    }
}

/**
 * 加上 0.0001 后截断保留一位小数
 */
fun String.formatPriceUp(): String {
    // Example: "1.19995" becomes 1.20005 and is then truncated to "1.2". "1.2999" becomes 1.3000
    // and prints as "1.3".
    return BigDecimal(this).add(BigDecimal("0.0001")).formatTruncatedDecimal(1)
}

fun String.decodeBase64Bitmap(ctx: Context): Bitmap {
    // Decodes twice: the first pass only reads the image size, and the second decodes pixels at a
    // power-of-two sample size chosen so that neither side drops below the screen size.
    val decode = Base64.decode(this, Base64.DEFAULT)
    val bitmapOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }

    // 先只解析尺寸, 计算采样率
    NBSBitmapFactoryInstrumentation.decodeByteArray(decode, 0, decode.size, bitmapOptions)
    var sampleSize = 1
    if (bitmapOptions.outHeight > getScreenHeight() || bitmapOptions.outWidth > getScreenWidth()) {
        val halfHeight = bitmapOptions.outHeight / 2
        val halfWidth = bitmapOptions.outWidth / 2

        // Example: with a 1080x1920 screen and a 4320x7680 image, the halves are 2160x3840. The
        // loop doubles to 2, then to 4, and stops when 540 is below 1080, so the image decodes at
        // 1080x1920.
        while (halfHeight / sampleSize >= getScreenHeight() && halfWidth / sampleSize >= getScreenWidth()) {
            sampleSize *= 2
        }
    }

    bitmapOptions.inSampleSize = sampleSize
    // Must be reset before the second decode, or it would again return only bounds and no bitmap.
    bitmapOptions.inJustDecodeBounds = false

    return NBSBitmapFactoryInstrumentation.decodeByteArray(decode, 0, decode.size, bitmapOptions)
}

fun File.getUriForFile(ctx: Context): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On N and later, file URIs cannot be shared, so a content URI is built. The authority
        // packageName plus ".fileprovider" must match a FileProvider declared in the manifest, or
        // this call throws.
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", this)
    } else {
        Uri.fromFile(this);
    }
}

@SuppressLint("CheckResult")
fun Bitmap.saveImageToGallery(act: BaseActivity) {
    // On Q and later, the image goes into MediaStore under Pictures/ExampleApp, which needs no
    // storage permission. Older versions ask for WRITE_EXTERNAL_STORAGE first and write to
    // Downloads.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ExampleApp/")
        }
        val resolver = act.contentResolver
        try {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let {
                resolver.openOutputStream(it)?.use { outputStream ->
                    compress(Bitmap.CompressFormat.PNG, 0, outputStream)
                    outputStream.flush()
                }
            }
            act.showSuccessMessageRes(R.string.str_save_image_success, 0)
        } catch (e: Exception) {
        }
    } else {
        RxPermissions(act).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe {
                saveImageAfterPermission(act, this, it)
            }
    }
}

/**
 * it is the permission result. When it is false, the user sees the permission-failure message and
 * nothing is written.
 */
private fun saveImageAfterPermission(act: BaseActivity, saveToLocal: Bitmap, it: Boolean) {
    if (it) {
        val loadingDialog = LoadingDialog(act)
        // File creation and compression run on the io scheduler through toObservableOnMain. The
        // success and error handlers run on the main thread.
        Single.create<File> { emitter ->
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            val fileName = "${System.currentTimeMillis()}.png"

            val file = File(downloadDir, fileName)
            if (!file.exists()) {
                file.createNewFile()
            }
            BufferedOutputStream(FileOutputStream(file)).use { outputStream ->
                saveToLocal.compress(Bitmap.CompressFormat.PNG, 0, outputStream)
                outputStream.flush()
            }

            emitter.onSuccess(file)
        }
            .toObservableOnMain()
            .doOnSubscribe {
                loadingDialog.show()
            }
            .doOnComplete {
                loadingDialog.dismiss()
            }
            .subscribe({
                // Scanning the new file lets the gallery see it. Without this step, files under
                // Downloads may not appear until a later media scan.
                MediaScannerConnection.scanFile(act, arrayOf(it.toString()), null, null)
                act.showSuccessMessageRes(R.string.str_save_image_success, 0)
            }, {
                loadingDialog.dismiss()
            })
    } else {
        act.showSuccessMessageRes(R.string.str_common_permission_acquisition_failed_message, 1)
    }
}

/**
 * Writes into cacheDir/common under a millisecond timestamp name, then hands the File to b on the
 * main thread. b may be null, and the file is still written.
 */
fun Bitmap.saveBitmapToCache(act: BaseActivity, b: ((File) -> Unit)?) {
    val loadingDialog = LoadingDialog(act)
    Single.create<File> { emitter ->
        val cachePath = File("${act.cacheDir}${File.separator}common")
        if (!cachePath.exists()) {
            cachePath.mkdirs()
        }
        val fileName = "${System.currentTimeMillis()}.png"
        val file = File(cachePath, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        BufferedOutputStream(FileOutputStream(file)).use { outputStream ->
            compress(Bitmap.CompressFormat.PNG, 0, outputStream)
            outputStream.flush()
        }
        emitter.onSuccess(file)
    }
        .toObservableOnMain()
        .doOnSubscribe {
            loadingDialog.show()
        }
        .doOnComplete {
            loadingDialog.dismiss()
        }
        .subscribe({
            b?.invoke(it)
        }, {
            loadingDialog.dismiss()
        })
}

fun View.setOnSafeClickListener(b: ((View) -> Unit)?) {
    // Captured per listener, so each view has its own timer. It starts at 0, so the first click
    // always passes.
    var lastClickTime = 0L
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        val differTime = currentTime - lastClickTime
        // The timestamp updates even for ignored clicks. Taps spaced 500 ms apart are all dropped
        // after the first, until there is an 800 ms pause.
        lastClickTime = System.currentTimeMillis()
        // 800ms 内的重复点击忽略
        if (differTime < 800) {
            return@setOnClickListener
        }
        b?.invoke(it)
    }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE removes the view from layout, while makeInvisible keeps its space.
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

val View.isGone: Boolean
    get() {
        // Only GONE counts. An INVISIBLE view returns false.
        return visibility == View.GONE
    }

val IOTCOrder.isSelfOrder: Boolean
    get() {
        // If reading the OTC login status throws, the order is treated as the user's own.
        return try {
            buyerCid == AccountSessionManager.getInstance().getOtcLoginStatus().cid
        } catch (e: Exception) {
            true
        }
    }

fun String.replaceCurrentHost(): String {
    // Replaces the literal "{CURRENT_HOST}" token with the host currently held by DomainHolder.
    return replace("{CURRENT_HOST}", DomainHolder.instance.currentHost)
}

fun Context.isMainProcess(): Boolean {
    val pid = android.os.Process.myPid()
    val process = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .runningAppProcesses?.firstOrNull { it.pid == pid && it.processName == packageName }
    return process != null
}

/**
 * Joins the domain from AppSettingsCache and the receiver path with a single slash.
 */
fun String.toHostUrl(): String = "https://" + AppSettingsCache.instance.zendeskDomain + "/" + this

fun String.toLocalizedHostUrl(): String = toHostUrl().localizeLanguage()

fun Symbol.getPriceCurrency(): String {
    // Inverse symbols price in the quote currency and size in the settle currency. Linear symbols
    // use the base currency for both.
    return if (isInverse) quoteCurrency else baseCurrency
}

fun Symbol.getSizeCurrency(): String {
    return if (isInverse) settleCurrency else baseCurrency
}

fun Symbol.getUnitLabel(ctx: Context): String {
    return if (isInverse) {
        // In contract mode, the label is the per-contract string instead of a currency name.
        // Inverse symbols check the secondary mode, and linear ones check the primary mode.
        if (AccountActions.isSecondaryContractMode()) ctx.getString(R.string.contract_per_unit) else settleCurrency
    } else {
        if (AccountActions.isPrimaryContractMode()) ctx.getString(R.string.contract_per_unit) else baseCurrency
    }
}

@JvmOverloads
fun String.formatContractAmount(symbol: Symbol, stripTrailingZeros: Boolean = true, price: String = ""): String {
    // Contract modes show the raw count truncated to an integer. Otherwise the count becomes a
    // currency amount, and BigDecimal(this) throws if the receiver is unparsable.
    return if (symbol.isInverse) {
        if (AccountActions.isSecondaryContractMode()) {
            formatTruncated(0)
        } else if (price.isNotBlank() && BigDecimal(price) > BigDecimal.ZERO) {
            // Inverse value is count times multiplier divided by price, rounded up to
            // valuePrecision. Example: 100 with multiplier 1 at price 20000 gives 0.005. Without a
            // positive price the result is "0".
            val num = BigDecimal(this).multiply(BigDecimal(symbol.multiplier)).divide(BigDecimal(price), symbol.valuePrecision, BigDecimal.ROUND_UP)
            if (stripTrailingZeros) num.stripTrailingZeros().toPlainString() else num.toPlainString()
        } else {
            "0"
        }
    } else {
        if (AccountActions.isPrimaryContractMode()) {
            formatTruncated(0)
        } else {
            val num = BigDecimal(this).multiply(BigDecimal(symbol.multiplier))
            // Linear value is count times multiplier, truncated to the multiplier's scale: "3"
            // times "0.001" gives "0.003".
            num.formatTruncatedDecimal(BigDecimal(symbol.multiplier).scale(), stripTrailingZeros)
        }
    }
}

fun Symbol.getTickSize(): BigDecimal {
    // The tick size depends only on whether the symbol is inverse.
    return if (isInverse) BigDecimal("0.00005") else BigDecimal("0.000000005")
}

/**
 * 去除所有空格后, 每4位字符插入一个空格
 */
fun String.groupByFour(): String {
    var tempStr = trim().replace(" ", "")
    // Example: " 1234 5678 90" loses its spaces, and a space is then inserted before every fourth
    // character after the first, giving "1234 5678 90". Only space characters are removed, not
    // tabs.
    tempStr = tempStr.toCharArray().foldIndexed("") {index, acc, char ->
        "$acc${if (index > 0 && index % 4 == 0) " " else ""}$char"
    }
    return tempStr
}

/**
 * 数字缩略显示: >= 1000 显示 K, >= 1000000 显示 M, >= 1000000000 显示 B (保留两位小数, 向零截断)
 *
 * @param digitalAfterPoint 不足 1000 时保留几位小数, 默认两位
 */
@JvmOverloads
fun String.formatAbbreviated(digitalAfterPoint: Int = 2): String {
    return try {
        val num = toBigOrDefault(this)
        when {
            // Example: 1234567 divided by a million, truncated to 2 places, gives "1.23M".
            // Negative numbers fail every threshold, so -5000 prints as "-5000.00".
            num >= BILLION -> {
                "${num.divide(BILLION, 2, BigDecimal.ROUND_DOWN).toPlainString()}B"
            }
            num >= MILLION -> {
                "${num.divide(MILLION, 2, BigDecimal.ROUND_DOWN).toPlainString()}M"
            }
            num >= THOUSAND -> {
                "${num.divide(THOUSAND, 2, BigDecimal.ROUND_DOWN).toPlainString()}K"
            }
            else -> {
                // Below 1000, 999.999 gives "999.99" with the default. Unparsable text gives
                // "0.00", since it becomes zero before this point.
                num.setScale(digitalAfterPoint, BigDecimal.ROUND_DOWN).toPlainString()
            }
        }
    } catch (e: Exception) {
        // Any exception returns the input unchanged.
        this
    }
}

fun OrdersOpening.getProfitLabelRes(): Int {
    // Returns 0 when there is no meta, no profit kind, or an order type or profit kind outside the
    // listed pairs. Callers must treat 0 as no label.
    meta ?: return 0
    if (meta?.profit == null) return 0
    return when (type) {
        "MARKET" -> when (meta?.profit) {
            "TAKE_PROFIT" -> R.string.contract_stop_loss_market_stop
            "STOP_LOSS" -> R.string.contract_stop_loss_market_loss
            else -> 0
        }
        "LIMIT" -> when (meta?.profit) {
            "TAKE_PROFIT" -> R.string.contract_stop_loss_limit_stop
            "STOP_LOSS" -> R.string.contract_stop_loss_limit_loss
            else -> 0
        }
        else -> 0
    }
}

/**
 * 获取订单的有效价格
 *
 * 优先级: avgPrice > price > conditional.price > profit.price, 都不可用时返回 ""
 */
fun OrdersOpening.getEffectivePrice(): String {
    return when {
        // avgPrice and profit.price must be positive, while price and conditional.price only need
        // to be non-zero. Example: avgPrice "0", price "0" and conditional price "25000" give
        // "25000".
        avgPrice.isNotBlank() && BigDecimal(avgPrice) > BigDecimal.ZERO -> avgPrice
        price.isNotBlank() && BigDecimal(price).compareTo(BigDecimal.ZERO) != 0 -> price
        conditional != null && conditional!!.price.isNotBlank() && BigDecimal(conditional!!.price).compareTo(BigDecimal.ZERO) != 0 -> conditional!!.price
        profit != null && BigDecimal(profit!!.price) > BigDecimal.ZERO -> profit!!.price
        else -> ""
    }
}

/**
 * 获取显示用的数量文本
 *
 * 币本位市价单没有可用价格时无法换算, 显示 "--"
 */
fun OrdersOpening.getSizeText(symbol: Symbol): String {
    // Non-market orders always convert with their own price.
    if (this.type != "MARKET") return this.size.formatContractAmount(symbol, price = this.price)

    val effective = getEffectivePrice()
    // Returns "--" for an inverse market order with no usable price outside the secondary contract
    // mode. In that case formatContractAmount would show "0", which is misleading.
    if (effective.isBlank() && symbol.isInverse && !AccountActions.isSecondaryContractMode()) {
        return "--"
    }
    return this.size.formatContractAmount(symbol, price = effective)
}

/**
 * 获取显示用的已成交量文本
 */
fun OrdersOpening.getFilledText(symbol: Symbol): String {
    // Same rules as getSizeText, applied to the filled quantity.
    if (this.type != "MARKET") return this.filled.formatContractAmount(symbol, price = this.price)
    val effective = getEffectivePrice()
    if (effective.isBlank() && symbol.isInverse && !AccountActions.isSecondaryContractMode()) {
        return "--"
    }
    return this.filled.formatContractAmount(symbol, price = effective)
}

/**
 * 去除首尾空白, "-"、"." 和 "0." 视为 "0"
 */
fun Editable.getNormalizedText(): String {
    // Maps partial input such as "-" or "." to "0" so it can be parsed. Other text, such as "1-",
    // is returned trimmed and still unparsable.
    return when (val trimmed = trim().toString()) {
        "-", ".", "0." -> "0"
        else -> trimmed
    }
}

/**
 * Whitespace-only text counts as empty.
 */
fun EditText.hasText(): Boolean = text.getNormalizedText().isNotBlank()

/**
 * Unparsable input gives zero through toBigOrDefault.
 */
fun EditText.getDecimalValue(): BigDecimal = toBigOrDefault(if (hasText()) text.getNormalizedText() else "0")

fun EditText.isPositive(): Boolean = getDecimalValue() > BigDecimal.ZERO

fun EditText.setDecimalText(value: BigDecimal) {
    // "2.500" is shown as "2.5".
    setTextKeepCursor(value.stripTrailingZeros().toPlainString())
}

fun EditText.setTextKeepCursor(value: String) {
    setText(value)
    // When the field has focus, the cursor goes after the new text, so further typing appends.
    if (hasFocus()) setSelection(text.length)
}

@JvmOverloads
fun BigDecimal.toFloatOr(fallback: Float = 0f): Float = toPlainString().parseFloatOr(fallback)

@JvmOverloads
fun String.parseFloatOr(fallback: Float = 0f): Float = toFloatOrNull() ?: fallback

/**
 * Any non-integer, including "1.5", gives the fallback.
 */
@JvmOverloads
fun String.parseIntOr(fallback: Int = 0): Int = toIntOrNull() ?: fallback

@JvmOverloads
fun String.formatPercentage(
    scale: Int = 2,
    usePlusPrefix: Boolean = false
): String {
    // Example: "0.1234" times 100 is "12.34", which becomes "+12.34%" when usePlusPrefix is set.
    return multiplyDecimal("100").formatSignedPercent(scale, usePlusPrefix)
}

@JvmOverloads
fun String.formatSignedPercent(
    scale: Int = 2,
    usePlusPrefix: Boolean = false
): String {
    // The plus sign is added only for values above zero. Zero, negative and unparsable values get
    // none.
    val prefix = if (usePlusPrefix && parseFloatOr() > 0f) "+" else ""
    // Exactly 100 prints as "100%" with no decimals. Other values keep scale decimals, so "5"
    // gives "5.00%".
    val value = if (parseFloatOr() != 100f) "${formatWithDigits(scale)}%" else "100%"
    return prefix + value
}

@JvmOverloads
fun String?.formatWithDigits(digitsAfterPoint: Int = 2, stripTrailingZeros: Boolean = true): String {
    // The flag picks the rounding mode, not stripping: true rounds half-up and false truncates.
    // The output always has exactly digitsAfterPoint decimals: "1.005" at 2 gives "1.01" or
    // "1.00".
    return toBigOrDefault(this).setScale(digitsAfterPoint, if (stripTrailingZeros) BigDecimal.ROUND_HALF_UP else BigDecimal.ROUND_DOWN).toPlainString()
}

fun String?.formatFixedDigits(digitalAfterPoint: Int): String {
    // Always rounds half-up with fixed decimals.
    return formatWithDigits(digitalAfterPoint, stripTrailingZeros = true)
}

/**
 * 截断到指定精度并去尾零。
 * 例: "123.456" + 2 → "123.45"
 */
fun String.formatStrippedDigits(digitalAfterPoint: Int): String {
    // Unparsable input counts as zero. "1.20" with 2 digits prints as "1.2".
    return toBigOrDefault(this).truncateAndStrip(digitalAfterPoint).toPlainString()
}

@JvmOverloads
fun ImageView.flipVertical(flip: Boolean = true) {
    // A negative scale mirrors the view around its pivot, which is the centre by default. 1f
    // restores it.
    scaleY = if (flip) -1f else 1f
}

fun BigDecimal.truncateScale(scale: Int): BigDecimal {
    return setScale(scale, BigDecimal.ROUND_DOWN)
}

fun BigDecimal.truncateAndStrip(scale: Int): BigDecimal {
    return truncateScale(scale).stripTrailingZeros()
}

fun ImageView.loadCoinIcon(url: String?) {
    // A null url leaves the current image in place.
    url ?: return

    val options = RequestOptions()
        .circleCrop()
        .placeholder(if (isLightTheme()) 0 else R.drawable.coin_placeholder)
    Glide.with(context)
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .apply(options)
        .into(this)
}

fun loadDrawableSync(context: Context, path: String): Drawable {
    // Blocks until Glide finishes and returns a circle-cropped drawable. It must run off the main
    // thread, and get() throws if the load fails.
    return Glide.with(context)
        .load(path)
        .apply(RequestOptions().circleCrop())
        .submit()
        .get()
}

@JvmOverloads
fun ImageView.setTintedImage(
    @DrawableRes drawable: Int,
    @ColorRes colorIfLightTheme: Int,
    @ColorRes colorIfDarkTheme: Int = R.color.white,
    mutate: Boolean = false
) {
    val isLight = isLightTheme()
    // The colour is chosen by theme and passed on as a resource id.
    val tintColor = if (isLight) colorIfLightTheme else colorIfDarkTheme
    setImageWithTint(drawable, tintColor, mutate)
}

/**
 * 亮色主题下给 ImageView 设置图片 (带颜色着色)，暗色主题不设置图片
 *
 * @param drawableRes 图标资源 ID
 * @param colorRes 需要着色的颜色资源 ID（默认灰色）
 * @param mutate 是否需要 mutate（避免共享 Drawable 状态问题）
 */
@JvmOverloads
fun ImageView.setImageIfEnabled(
    @DrawableRes drawableRes: Int,
    @ColorRes colorRes: Int = R.color.gray_8C9FAD_light,
    mutate: Boolean = false
) {
    // In the dark theme the current image is left unchanged.
    if (!isLightTheme()) return
    setImageWithTint(drawableRes, colorRes, mutate)
}

/**
 * 暗色主题下为 ImageView 设置图片并着灰色，亮色主题不处理
 */
fun ImageView.setGrayTintIfEnabled(@DrawableRes drawableRes: Int) {
    // The opposite of setImageIfEnabled: it acts only in the dark theme.
    if (!isDarkTheme()) return
    setImageWithTint(drawableRes, R.color.gray_8C9FAD_light, false)
}

/**
 * 亮色主题下为 ImageView 设置图片并着默认灰色 (`gray_8C9FAD_light`)，暗色主题不处理。
 */
fun ImageView.setImageIfEnabledDefault(@DrawableRes drawableRes: Int) {
    setImageIfEnabled(drawableRes, R.color.gray_8C9FAD_light, false)
}

/**
 * ImageView.setImageDrawable(drawable.tintDrawable(colorRes, mutate))
 */
@JvmOverloads
fun ImageView.setImageWithTint(
    @DrawableRes drawable: Int,
    @ColorRes colorRes: Int,
    mutate: Boolean = false
) {
    setImageDrawable(drawable.getTintedDrawable(colorRes, mutate))
}

@JvmOverloads
fun Drawable.tintIfEnabled(@ColorRes colorRes: Int = R.color.gray_8C9FAD_light): Drawable {
    return if (isLightTheme()) tintDrawable(colorRes) else this
}

@JvmOverloads
fun Drawable.tintDrawable(@ColorRes colorRes: Int, mutate: Boolean = false): Drawable {
    // Without mutate, the tint can affect other drawables loaded from the same resource, because
    // they share state.
    if (mutate) mutate()
    // Positive values are resolved as colour resource ids. Zero or negative values are used as
    // colour ints, since opaque ARGB ints such as 0xFF000000 are negative as Int.
    val colorInt = if (colorRes > 0) colorRes.getColorRes() else colorRes
    return DrawableCompat.wrap(this).apply {
        DrawableCompat.setTintList(this, ColorStateList.valueOf(colorInt))
    }
}

@JvmOverloads
fun @receiver:DrawableRes Int.getTintedDrawable(@ColorRes colorRes: Int, mutate: Boolean = false): Drawable? {
    // Returns null when getDrawableRes finds no drawable.
    return getDrawableRes()?.tintDrawable(colorRes, mutate)
}

fun TextView.setRightDrawable(drawable: Drawable?) {
    // Sets all four compound drawables at once, so any left, top or bottom drawable is cleared.
    setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
}

fun TextView.setLeftDrawable(drawable: Drawable?) {
    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
}

/**
 * TextView 长文本显示, 超过最大行数则末尾省略并追加"查看更多"
 *
 * @param maxLines 大于 0 时设置为 TextView 最大行数; 最大行数未设置时默认 1 行
 */
@JvmOverloads
fun TextView.setLongTextWithMore(txt: String, maxLines: Int = 0) {
    // A maxLines of 0 or less keeps the current value. The value is forced to at least 1 so that
    // getLineStart(maxLines - 1) stays valid.
    if (txt.isEmpty()) return
    if (maxLines > 0) {
        this.maxLines = maxLines
    }
    if (this.maxLines <= 0) {
        this.maxLines = 1
    }
    // Posted so the TextView has its measured width before the text is laid out.
    post {
        val layout = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            StaticLayout(txt, paint, this.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
        } else {
            StaticLayout.Builder.obtain(txt, 0, txt.length, paint, width).build()
        }
        if (this.maxLines >= layout.lineCount) {
            this.text = txt
            return@post
        }
        val more = getStringRes(R.string.str_view_more)
        // Space for the "more" text is estimated as textSize times (its length + 2) pixels.
        val moreContentWidth = this.width - (this.textSize * (more.length + 2))
        val lastLine =
            TextUtils.ellipsize(txt.subSequence(layout.getLineStart(this.maxLines - 1), txt.length), paint, moreContentWidth.toFloat(), TextUtils.TruncateAt.END)
        val text = "${txt.subSequence(0, layout.getLineStart(this.maxLines - 1))}$lastLine$more"

        val spannable = SpannableStringBuilder(text)
        spannable.setSpan(ForegroundColorSpan(context.resolveThemeAttr(R.attr.b1_blue)), text.length - more.length, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        this.text = spannable
    }
}

/**
 * TextView 币种数值展示: 左边数值, 右边币种名称; 数值超出单行可用宽度时截断
 *
 * @param coinNum 币种数值
 * @param coinName 币种名称, 以次要文字颜色显示
 */
fun TextView.setCoinValueText(coinNum: String, coinName: String) {
    if (coinNum.isEmpty() || coinName.isEmpty()) return
    maxLines = 1
    // Stores the estimated full width, (characters + 1) × textSize pixels, in the view's tag.
    tag = (coinNum.length + coinName.length + 1) * textSize
    post {
        // 减去一空格
        val maxWidth = if (width > 0) width else ((coinNum.length + coinName.length + 1)) * textSize.toInt()
        // Reserves room for the name and a space. Example: width 600, textSize 30 and "BTC" leave
        // 480 pixels for the number.
        val realWidth = (maxWidth - textSize * (coinName.length + 1)).toInt()
        if (realWidth <= 0) return@post
        val layout = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            StaticLayout(coinNum, paint, realWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
        } else {
            StaticLayout.Builder.obtain(coinNum, 0, coinNum.length, paint, realWidth).build()
        }
        // Keeps only the characters that fit on the first line, so a long number is cut without an
        // ellipsis.
        val numString = coinNum.subSequence(0, layout.getLineEnd(0))
        val text = "$numString $coinName"

        val spannable = SpannableStringBuilder(text)
        spannable.setSpan(ForegroundColorSpan(context.resolveThemeAttr(R.attr.b1_text_light_dark_gray)), text.length - coinName.length, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        this.text = spannable
    }
}

@JvmOverloads
fun View.setBackgroundByState(pos: Boolean, radius: Int = 3) {
    // The background colour comes from pickTrendColor(pos), with corners of the given radius.
    background = createRoundedDrawable(pickTrendColor(pos), radius)
}

/** 解析日期，失败返回 def */
@JvmOverloads
fun SimpleDateFormat.parseDateOrDefault(s: String?, def: Date = Date()): Date {
    // The default def is a new Date() for each call, so it is the current time.
    if (s == null) return def
    return try {
        // Returns def for a null string, a null parse result or any parse exception.
        parse(s) ?: def
    } catch (e: Exception) {
        def
    }
}

fun SimpleDateFormat.formatDate(date: Date?): String {
    // Returns an empty string for a null date or a formatting exception.
    if (date == null) return ""
    return try {
        format(date)
    } catch (e: Exception) {
        ""
    }
}

fun EditText.getTextOrEmpty(): String = text?.toString() ?: ""
/**
 * Both helpers turn a missing value into an empty string.
 */
fun Intent.getStringExtraOrEmpty(key: String?): String = getStringExtra(key) ?: ""

/** 在 io 线程订阅, 主线程接收结果 */
fun <T : Any> Observable<T>.ioToMain(): Observable<T> =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

/**
 * A Single becomes an Observable that emits one item and then completes, so doOnComplete in the
 * save helpers fires right after success.
 */
fun <T : Any> Single<T>.toObservableOnMain(): Observable<T> =
    toObservable().ioToMain()

fun View.inflateFromView(@LayoutRes layoutRes: Int): View = context.inflateLayout(layoutRes)

/**
 * With a null root, the layout_ attributes on the inflated root are not applied until the view is
 * added to a parent.
 */
fun Context.inflateLayout(@LayoutRes layoutRes: Int): View = LayoutInflater.from(this).inflate(layoutRes, null, false)

fun Date.minusDays(days: Int): Date {
    val ca = Calendar.getInstance()
    ca.time = this
    // Calendar handles rollover: one day before March 1 is the last day of February. Negative days
    // move forward.
    ca.add(Calendar.DAY_OF_MONTH, -days)
    return ca.time
}

/**
 * [Activity]改变透明度
 *
 * @param alpha 透明度
 */
fun Activity.setWindowAlpha(alpha: Float) {
    val layoutParams = window.attributes
    layoutParams.alpha = alpha
    // Attributes must be reassigned for the window to apply the new alpha.
    window.attributes = layoutParams
}

fun EditText.applyInputTransformation() {
    transformationMethod = InputTransformationMethod()
}

fun EditText.getTrimmedText(): String {
    return text.toString().normalizeZeroInput()
}

fun String.normalizeZeroInput(): String {
    val trimmed = trim()
    // Unlike getNormalizedText, "-" is kept as is. Only "0." and "." become "0".
    return if (trimmed == "0." || trimmed == ".") "0" else trimmed
}

val String?.toBigDecimal: BigDecimal
    get() = toBigOrDefault(this)

val String?.formatAsInteger: String
    get() = formatWithDigits()

fun Position.calculatePnlAndRoe(
    mSymbol: Symbol,
    instrument: Instrument?
): Pair<BigDecimal?, BigDecimal?> {
    // In mark-price ROE mode, the server's unrealizedPnl and rom are parsed as they are. Without
    // that mode and without an instrument, both values are null.
    return if (AccountActions.isRoeMarkPriceEnabled()) {
        val pnl = BigDecimal(unrealizedPnl)
        val roeVal = BigDecimal(rom)
        Pair(pnl, roeVal)
    } else if (instrument != null) {
        val sizeBd = BigDecimal(size).abs()
        val multiplierBd = BigDecimal(mSymbol.multiplier)
        val entryBd = BigDecimal(entryPrice)
        val latestBd = BigDecimal(instrument.latestPrice)
        // The sign of size decides the side. Zero size counts as short.
        val isLong = BigDecimal(size) > BigDecimal.ZERO

        val pnl = if (mSymbol.isInverse) {
            val longPrice = if (isLong) entryBd else latestBd
            val shortPrice = if (isLong) latestBd else entryBd
            // Inverse PnL is (1/long − 1/short) × |size|, with each reciprocal truncated to 12
            // places. Example: long 100 at entry 20000, latest 25000 gives (0.00005 − 0.00004) ×
            // 100 = 0.001.
            BigDecimal.ONE.divide(longPrice, 12, BigDecimal.ROUND_DOWN)
                .subtract(BigDecimal.ONE.divide(shortPrice, 12, BigDecimal.ROUND_DOWN))
                .multiply(sizeBd)
        } else {
            val longPrice = if (isLong) latestBd else entryBd
            val shortPrice = if (isLong) entryBd else latestBd
            // Linear PnL is (long − short) × |size| × multiplier. Example: a short of -2 at entry
            // 100 with latest 90 and multiplier 1 gives (100 − 90) × 2 = 20.
            longPrice.subtract(shortPrice).multiply(sizeBd).multiply(multiplierBd)
        }
        // ROE is PnL divided by margin, truncated to 8 places. A zero margin makes divide throw
        // ArithmeticException.
        val roeVal = pnl.divide(BigDecimal(margin), 8, BigDecimal.ROUND_DOWN)
        Pair(pnl, roeVal)
    } else {
        Pair(null, null)
    }
}

fun ImageView.loadImage(url: String) {
    // Uses Glide's default options, with no placeholder or crop.
    Glide.with(context).load(url).into(this)
}
