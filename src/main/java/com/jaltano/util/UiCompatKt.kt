@file:JvmName("UiCompatKt")

package com.jaltano.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import com.jaltano.basefex.OrdersOpening
import com.jaltano.basefex.Symbol
import com.jaltano.model.TradingPair
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

/*
 * The names the screens import from com.jaltano.util for helpers that live here under another
 * name or form (AppUtils, ActivityNavigator, ErrorToaster, CommonExtKt, UiUtilsKt): each one hands
 * the work to that helper, so there is one implementation per job.
 */

// ── Theme colours and icons ──────────────────────────────────────────────

@JvmName("resolveThemeColorOf")
fun Context.resolveThemeColor(@AttrRes attr: Int): Int = AppUtils.resolveThemeColor(this, attr)

fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int = AppUtils.resolveThemeColor(context, attr)

fun Context.resolveThemeAttr(@AttrRes attr: Int): Int = resolveThemeAttr(this, attr)

fun @receiver:ColorRes Int.getColorRes(): Int = getColorRes(this)

fun @receiver:DrawableRes Int.getDrawableRes(): Drawable? = getDrawableRes(this)

fun getAttrColor(context: Context, @AttrRes attr: Int): Int = AppUtils.resolveThemeColor(context, attr)

fun Context.themeColor(@AttrRes attr: Int): Int = AppUtils.resolveThemeColor(this, attr)

fun Context.themedColor(@AttrRes attr: Int): Int = AppUtils.resolveThemeColor(this, attr)

@JvmName("themedIconOf")
fun Context.themedIcon(@DrawableRes iconRes: Int): Drawable = AppUtils.themedIcon(this, iconRes)

fun themedIcon(context: Context, @DrawableRes iconRes: Int): Drawable = AppUtils.themedIcon(context, iconRes)

fun Context.themedIconAlt(@DrawableRes iconRes: Int): Drawable = AppUtils.themedIconAlt(this, iconRes)

fun Context.getThemedDrawable(@DrawableRes iconRes: Int): Drawable = AppUtils.themedIcon(this, iconRes)

/** The drawable tinted with [color]. */
fun Context.themedDrawable(@DrawableRes drawableRes: Int, color: Int, mutate: Boolean): Drawable =
    AppUtils.tintDrawable(this, drawableRes, color, mutate)

fun color(@ColorRes id: Int): Int = getColorRes(id)

/** Red means up when the colours are reversed (see [isColorReversed]). */
fun isRedUp(): Boolean = isColorReversed()

fun getRiseFallColor(isRise: Boolean): Int = pickTrendColor(isRise)

/** Buy takes the rising colour, sell the falling one. */
fun getBuyOrSell(isBuy: Boolean): Int = pickTrendColor(isBuy)

// ── Sizes ────────────────────────────────────────────────────────────────

fun Int.dpToPx(): Int = dpToPx(this)

fun Float.dpToPx(): Int = dpToPx(this)

fun Int.dpToPxF(): Float = dpToPx(this).toFloat()

fun Int.dpToPxFloat(): Float = dpToPxFloat(this)

fun Int.spToPx(): Int = spToPx(this)

val Int.dp: Int
    get() = dpToPx(this)

val Int.dpF: Float
    get() = dpToPx(this).toFloat()

val screenWidth: Int
    get() = getScreenWidth()

val screenHeight: Int
    get() = getScreenHeight()

// ── Views ────────────────────────────────────────────────────────────────

fun View.visible() = show()

fun View.gone() = hide()

fun View.setGone() = hide()

fun View.invisible() = makeInvisible()

fun View.isDisplayed(): Boolean = visibility == View.VISIBLE

var TextView.isDisabled: Boolean
    get() = !isEnabled
    set(value) {
        isEnabled = !value
    }

val EditText.decimalValue: BigDecimal
    get() = getDecimalValue()

fun Context.inflate(@LayoutRes layoutRes: Int): View = inflateLayout(layoutRes)

fun showKeyboard(view: View) = AppUtils.showKeyboard(view)

/** Shows [bitmap] in [imageView] with rounded corners (ImageLoader). */
fun loadRoundedBitmap(context: Context, imageView: ImageView, bitmap: Bitmap?) =
    ImageLoader.loadRoundedBitmap(context, imageView, bitmap)

// ── Clipboard, dialogs, errors, navigation ───────────────────────────────

fun Context.copyToClipboard(text: String?) = AppUtils.copyToClipboard(this, text)

@JvmName("getClipboardTextOf")
fun Context.getClipboardText(): String = AppUtils.getClipboardText(this) ?: ""

fun getClipboardText(context: Context): String = AppUtils.getClipboardText(context) ?: ""

fun showTipsDialog(activity: Activity, title: String?, message: String?, listener: View.OnClickListener?) =
    DialogUtils.showTipsDialog(activity, title, message, listener)

/** Shows the error's message (see ErrorToaster); nothing when there is no activity. */
fun showError(throwable: Throwable, activity: Activity?, msg: String?) {
    if (activity != null) ErrorToaster.showError(throwable, activity, msg)
}

@JvmName("showErrorOf")
fun Throwable.showError(activity: Activity?, msg: String?) = showError(this, activity, msg)

@JvmName("openIdentityVerificationOf")
fun Activity.openIdentityVerification() = ActivityNavigator.openIdentityVerification(this)

fun openIdentityVerification(activity: Activity) = ActivityNavigator.openIdentityVerification(activity)

fun openMarketTradeDetail(context: Context, pair: TradingPair?) = ActivityNavigator.openMarketTradeDetail(context, pair)

fun Activity.openOrderDetail(orderSn: String, otcOrder: Boolean) = ActivityNavigator.openOrderDetail(this, orderSn, otcOrder)

fun Activity.openWebUrl(url: String) = ActivityNavigator.openWebUrl(this, url)

fun Intent.getExtra(key: String): String = getStringExtraOrEmpty(key)

// ── Rx ───────────────────────────────────────────────────────────────────

fun <T : Any> Observable<T>.ioMain(): Observable<T> = ioToMain()

/** Runs the Single on the io scheduler and delivers on the main thread. */
fun <T : Any> Single<T>.ioMainSingle(): Single<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Single<T>.applySchedulers(): Single<T> = ioMainSingle()

// ── Dates ────────────────────────────────────────────────────────────────

fun getDateFormatDash(): SimpleDateFormat = dateFormatDash

fun getDateTimeFormat(): SimpleDateFormat = dateTimeFormat

fun getSlashDateTimeFormat(): SimpleDateFormat = slashDateTimeFormat

fun getDotDateTimeFormat(): SimpleDateFormat = dotDateTimeFormat

fun getIsoDateFormat(): SimpleDateFormat = isoDateFormat

fun SimpleDateFormat.parseDate(s: String?): Date = parseDateOrDefault(s)

// ── Text and numbers ─────────────────────────────────────────────────────

fun String.toLocalizedUrl(): String = localizeLanguage()

fun String.toWebUrl(): String = toHostUrl()

fun toLowerCaseUS(str: String): String = AppUtils.toLowerCaseUs(str)

fun toUpperCaseUS(str: String): String = AppUtils.toUpperCaseUs(str)

/** Base64 (no line breaks) of the bytes. */
fun ByteArray.encode(): String = Base64Utils.encode(this)

fun String?.toBigDecimalOrZero(): BigDecimal = toBigOrDefault(this)

fun String.trimZeros(): String = toPlainStripped()

fun String.formatNumber(): String = toPlainStripped()

fun BigDecimal.bfStrip(): String = toPlainStripped()

fun BigDecimal.toDisplayText(): String = toPlainStripped()

fun toDisplayString(value: BigDecimal, precision: Int): String = value.formatTruncatedDecimal(precision)

fun String.formatPrecision(precision: Int, stripTrailingZeros: Boolean = true): String =
    formatTruncated(precision, stripTrailingZeros)

fun String.formatAmount(precision: Int): String = formatTruncated(precision)

fun BigDecimal.formatAmount(precision: Int): String = formatTruncatedDecimal(precision)

fun BigDecimal.formatScale(precision: Int): String = formatTruncatedDecimal(precision)

/** Rounded half up to [scale] digits, trailing zeros kept. */
fun BigDecimal.toScaleString(scale: Int): String = setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()

/** Rounded half up to two digits, trailing zeros dropped (e.g. a leverage "20.00" shows "20"). */
fun String.toStringWithRound(): String = formatRounded(2)

fun String.formatStripedDigits(digitalAfterPoint: Int): String = formatStrippedDigits(digitalAfterPoint)

/** The number as a string of [scale] digits, or the parsed float with [default] as fallback. */
fun String.formatDecimal(scale: Int): String = formatWithDigits(scale, stripTrailingZeros = false)

fun String.formatDecimal(default: Float): Float = parseFloatOr(default)

fun formatByCurrency(value: String, currency: String): String = value.formatPriceByCurrency(currency)

/** A ratio ("0.0123") as a percentage ("1.23%"). */
fun String.toPercentString(scale: Int = 2, showSign: Boolean = false): String = formatPercentage(scale, showSign)

fun String.formatPercentageDecimal(scale: Int = 2, shouldSign: Boolean = false): String =
    formatPercentage(scale, shouldSign)

fun String.formatVolume(symbol: Symbol, stripTrailingZeros: Boolean = true, price: String = ""): String =
    formatContractAmount(symbol, stripTrailingZeros, price)

fun OrdersOpening.formatOrderSize(symbol: Symbol): String = getSizeText(symbol)

fun getCoinUnitText(symbol: Symbol): String = symbol.getSizeCurrency()

// ── The same helpers called with the receiver as the first argument ──────

fun show(view: View) = view.show()

fun hide(view: View) = view.hide()

fun makeInvisible(view: View) = view.makeInvisible()

fun inflateFromView(view: View, @LayoutRes layoutRes: Int): View = view.inflateFromView(layoutRes)

fun inflateView(context: Context, @LayoutRes layoutRes: Int): View = context.inflateLayout(layoutRes)

fun isMainProcess(context: Context): Boolean = context.isMainProcess()

fun loadCoinIcon(imageView: ImageView, url: String?) = imageView.loadCoinIcon(url)

// ── Further names used through "import com.jaltano.util.*" ───────────────

fun Context.getThemeColor(@AttrRes attr: Int): Int = AppUtils.resolveThemeColor(this, attr)

val Int.dpInt: Int
    get() = dpToPx(this)

fun String?.toFloatOrZeroPlaceholder(): Float = toFloatSafe()

fun String?.toIntPlaceholder(): Int = this?.parseIntOr(0) ?: 0

fun <T : Any> Single<T>.ioToMainSingle(): Single<T> = ioMainSingle()

fun String?.formatBigOrZero(): BigDecimal = toBigOrDefault(this)

/** Truncated to [digits] decimals, trailing zeros dropped. */
fun String.formatDefaultAmount(digits: Int): String = formatTruncated(digits)

fun String.formatDefaultPrice(precision: Int, stripTrailingZeros: Boolean = true): String =
    formatTruncated(precision, stripTrailingZeros)

fun String.formatToPrecision(precision: Int): String = formatTruncated(precision)

fun applyInputTransformation(editText: EditText) = editText.applyInputTransformation()

fun inflateLayout(context: Context, @LayoutRes layoutRes: Int): View = context.inflateLayout(layoutRes)

/** The number, or 0 when the text is null or not a number. */
fun String?.toFloatSafe(): Float = this?.parseFloatOr(0f) ?: 0f

fun String?.toBigOrDefault(): BigDecimal = toBigOrDefault(this)

fun String.getSymbolScale(): Int = getSymbolScale(this)
