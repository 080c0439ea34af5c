/*
 * Top-level helpers shared by the app's UI code: display metrics, bar heights and trend colors are
 * read once through appContext and then cached, theme state picks light or dark variants, and the
 * trend color also depends on a reversal flag persisted in Hawk. Every resource helper goes
 * through appContext, which setAppContext can replace, but the lazy caches keep whatever they read
 * on first access. Other helpers throttle repeated actions per key, build list dividers and
 * rounded backgrounds, read login and module-maintenance state, and decide which rate and risk
 * warning dialogs to show for an asset pair using per-pair flags stored in Hawk.
 */
@file:JvmName("UiUtilsKt")

package com.jaltano.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.TypedValue
import androidx.annotation.AnyRes
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.gson.Gson
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.app.ActivityTracker
import com.jaltano.app.AppHolder
import com.jaltano.app.AppTheme
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.model.AssetPair
import com.jaltano.model.WarningList
import com.jaltano.ui.RateWarningDialog
import com.jaltano.ui.WithdrawOnlyAlertDialog
import com.orhanobut.hawk.Hawk
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import one.big.R
import org.greenrobot.eventbus.EventBus

/**
 * Evaluated on first access using whatever appContext holds then; a later setAppContext call does
 * not refresh this or the width and height taken from it.
 */
private val metricsLazy by lazy { getResources().displayMetrics }
private val screenWidthLazy by lazy { getMetrics().widthPixels }
private val screenHeightLazy by lazy { getMetrics().heightPixels }
/**
 * Both bar heights are looked up once, so later changes to the system resources are not picked up.
 */
private val statusBarHeightLazy by lazy { getStatusBarHeightPx() }
private val navigationBarHeightLazy by lazy { getNavigationBarHeightPx() }

private fun getResources(): Resources = appContext.resources
fun getMetrics(): DisplayMetrics = metricsLazy
fun getScreenWidth(): Int = screenWidthLazy
fun getScreenHeight(): Int = screenHeightLazy
fun getStatusBarHeight(): Int = statusBarHeightLazy
fun getNavigationBarHeight(): Int = navigationBarHeightLazy

// ── Events / Theme ───────────────────────────────────────────────────────

fun postEvent(event: Any) { EventBus.getDefault().post(event) }

fun isLightTheme() = AppTheme.manager.isLightTheme

fun isDarkTheme() = AppTheme.manager.isDarkTheme

/**
 * Returns lightPath only in the light theme; any other theme state gets darkPath.
 */
fun pickByTheme(lightPath: String, darkPath: String): String {
    return if (isLightTheme()) lightPath else darkPath
}

// Cached colors — initialized once, thread-safe via lazy
private val redLightColorLazy by lazy { getColorRes(R.color.red_FF6262) }
private val redDarkColorLazy by lazy { getColorRes(R.color.red_FC4E50) }
private val greenLightColorLazy by lazy { getColorRes(R.color.green_2CC597) }
private val greenDarkColorLazy by lazy { getColorRes(R.color.green_0AB161) }

fun getRedLightColor(): Int = redLightColorLazy
fun getRedDarkColor(): Int = redDarkColorLazy
fun getGreenLightColor(): Int = greenLightColorLazy
fun getGreenDarkColor(): Int = greenDarkColorLazy

/**
 * The != acts as an exclusive-or with the reversal flag. For example, rising with reversal on
 * gives red, and falling with reversal on gives green. The light theme uses the "Dark" color
 * getters and the dark theme uses the "Light" ones.
 */
fun pickTrendColor(isRising: Boolean): Int {
    return if (isLightTheme()) {
        // Light theme
        if (isRising != isColorReversed()) getGreenDarkColor() else getRedDarkColor()
    } else {
        // Dark theme
        if (isRising != isColorReversed()) getGreenLightColor() else getRedLightColor()
    }
}

/**
 * Null means Hawk has not been read yet in this process.
 */
private var colorReversed: Boolean? = null

/**
 * The first call loads the stored flag, defaulting to false, and keeps it in memory so later calls
 * skip Hawk.
 */
fun isColorReversed(): Boolean {
    val value = colorReversed
    if (value == null) {
        colorReversed = Hawk.get("color_reversed", false)
        return colorReversed!!
    }
    return value
}

/**
 * Updates the memory cache and the stored value together, so isColorReversed reflects the change
 * at once.
 */
fun setColorReversed(value: Boolean) {
    colorReversed = value
    Hawk.put("color_reversed", value)
}

// ── Date Formatters (shared instances) ───────────────────────────────────

val dateFormatDot: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())

val dateFormatDash: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

val shortDateTimeFormat: SimpleDateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

val slashDateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

val dotDateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())

/** ISO-8601 timestamp format in UTC. */
val isoDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
    // The trailing 'Z' is literal text in the pattern, so the zone must be UTC for the suffix to
    // match the printed time.
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * Returns the short display name of the default time zone without its "GMT" prefix
 * (e.g. "+08:00"), or "+08:00" when it cannot be read.
 */
fun getTimeZoneOffset(): String {
    return try {
        val tz = TimeZone.getDefault()
        // A name without "GMT" is returned unchanged. Any exception, including the one thrown for
        // a null name, yields the fallback.
        val name = tz.getDisplayName(false, TimeZone.SHORT)
        // Strip the "GMT" prefix, e.g. "GMT+08:00" → "+08:00"
        name?.replace("GMT", "") ?: throw NullPointerException("Couldn't get time zone")
    } catch (e: Exception) {
        "+08:00"
    }
}

// ── Application Context ──────────────────────────────────────────────────

// Application context used by the resource helpers
private var appContext: Context = AppHolder.getApp()

/**
 * Affects later string, drawable, color and font lookups only. Metrics, bar heights and colors
 * already cached keep their old values.
 */
fun setAppContext(context: Context) {
    appContext = context
}

fun getAppContext(): Context = appContext

// ── Resource Helpers ─────────────────────────────────────────────────────

fun dpToPx(dp: Float): Int = (dp * getMetrics().density + 0.5f).toInt()

/**
 * Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 1dp at
 * density 2.625 gives 3.125, which becomes 3.
 */
fun dpToPx(dp: Int): Int = (dp * getMetrics().density + 0.5f).toInt()

/**
 * No rounding here, so fractional pixels are kept.
 */
fun dpToPxFloat(dp: Int): Float = dp * getMetrics().density

/**
 * scaledDensity includes the user's font scale, so the same sp can map to more pixels than the
 * same dp.
 */
fun spToPx(sp: Int): Int = (sp * getMetrics().scaledDensity + 0.5f).toInt()

fun getStringRes(@StringRes id: Int): String {
    return appContext.resources.getString(id)
}

fun getDrawableRes(@DrawableRes id: Int): Drawable? {
    return ResourcesCompat.getDrawable(getResources(), id, null)
}

fun getColorRes(@ColorRes id: Int): Int {
    return ResourcesCompat.getColor(getResources(), id, null)
}

fun getTypefaceRes(@AnyRes id: Int): Typeface? {
    return ResourcesCompat.getFont(appContext, id)
}

/**
 * Resolves [attr] against the theme of [context].
 * Returns -1 when the attribute cannot be resolved.
 */
fun resolveThemeAttr(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    // With resolveRefs true, references are followed, so data holds the final value, such as the
    // ARGB int of a color attribute.
    if (context.theme.resolveAttribute(attr, value, true)) return value.data
    return -1
}

// ── Throttling ───────────────────────────────────────────────────────────

@JvmOverloads
fun isThrottled(key: String, intervalMs: Int = 500): Boolean {
    // The first call for a key records the time and returns false. Later calls return true while
    // at most intervalMs has passed, without moving the stored time. With 500 ms, calls at 1000,
    // 1300 and 1500 give false, true and true, and a call at 1501 gives false and stores 1501.
    if (lastInvokeTimes.containsKey(key)) {
        if (SystemClock.uptimeMillis() - lastInvokeTimes[key]!! > intervalMs) {
            lastInvokeTimes[key] = SystemClock.uptimeMillis()
        } else {
            return true
        }
    } else {
        lastInvokeTimes[key] = SystemClock.uptimeMillis()
    }
    return false
}

/**
 * Keys are chosen by callers, and entries are never removed, so each distinct key stays for the
 * life of the process.
 */
private val lastInvokeTimes: MutableMap<String, Long> = HashMap()

// ── Module Status ────────────────────────────────────────────────────────

fun shouldShowXn(): Boolean {
    // Each of these returns true unless the monitor reports its module key as under maintenance.
    return !ModuleStatusMonitor.instance.isUnderMaintenance("xn")
}

fun shouldShowMg(): Boolean {
    return !ModuleStatusMonitor.instance.isUnderMaintenance("mg")
}

fun shouldShowContract(): Boolean {
    return !ModuleStatusMonitor.instance.isUnderMaintenance("contract")
}

// ── Decoration ───────────────────────────────────────────────────────────

fun createDividerDecoration(context: Context): DividerItemDecoration {
    val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
    val divider = ShapeDrawable(RectShape())
    // The paint color comes from the theme attribute of the given context, so the divider follows
    // that context's theme.
    divider.paint.color = resolveThemeAttr(context, R.attr.b1_split_light)
    // 0.5dp rounds to 1px at density 2 and to 2px at density 3.
    divider.intrinsicHeight = dpToPx(0.5f)
    decoration.setDrawable(divider)
    return decoration
}

// ── Drawable ─────────────────────────────────────────────────────────────

@JvmOverloads
fun createRoundedDrawable(color: Int, cornerRadiusDp: Int = 3): GradientDrawable {
    return GradientDrawable().apply {
        setColor(ColorStateList.valueOf(color))
        // The default 3dp becomes a 9px radius at density 3.
        cornerRadius = dpToPx(cornerRadiusDp).toFloat()
    }
}

// ── Wechat AppID ────────────────────────────────────────────

fun getWechatAppId(): String {
    // The result depends only on AppUtils.isGooglePlayBuild().
    return if (AppUtils.isGooglePlayBuild()) {
        "YOUR_WECHAT_APP_ID_A"
    } else {
        "YOUR_WECHAT_APP_ID_B"
    }
}

// ── Navigation Bar Height ────────────────────────────────────────────────

fun getNavigationBarHeightPx(): Int {
    val resources = getResources()
    // getIdentifier returns 0 when the dimen is absent, which makes the height 0.
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

// ── Status Bar Height ────────────────────────────────────────────────────

fun getStatusBarHeightPx(): Int {
    val resources = getResources()
    // status_bar_height is looked up only when the config_showNavigationBar bool exists. Otherwise
    // resourceId stays 0 and the result is 0.
    var resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android")
    if (resourceId != 0) {
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    }
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

// ── Risk Warning Dialog ──────────────────────────────────────────────────

fun showRiskWarningDialog(act: Activity, assetPair: AssetPair?, riskWarning: List<WarningList.Warning>) {
    if (assetPair == null) return
    val text = assetPair.extraRateNote
    // Nothing to show when the pair has neither a rate note nor warnings.
    if (text.isNullOrEmpty() && riskWarning.isEmpty()) return
    // These per-pair Hawk flags are only read in this file. If both the rate note and the risk
    // warning are already marked shown, the method stops before parsing anything.
    val rateShowed = Hawk.get(assetPair.name + "_rate_showed", false)
    if (rateShowed) {
        val riskWarningShowed = Hawk.get(assetPair.name + "_risk_warning", false)
        if (riskWarningShowed) return
    }
    var extraRate: String?
    var risk = ""
    val gson = Gson()
    // extraRateNote is parsed as JSON keyed by language tag, and a null parse result becomes an
    // empty map.
    val map: Map<String?, Any?> =
        gson.fromJson(assetPair.extraRateNote, Map::class.java) as Map<String?, Any?>? ?: emptyMap()
    val savedLanguage = LanguageUtils.getSavedLanguage(act)
    extraRate = map[savedLanguage]?.toString()
    // Falls back to the "en-US" entry when the saved language has no text.
    if (extraRate.isNullOrEmpty()) extraRate = map["en-US"]?.toString()
    if (extraRate.isNullOrEmpty() && riskWarning.isEmpty()) {
        return
    } else if (!extraRate.isNullOrEmpty() && riskWarning.isEmpty()) {
        // Rate note only: shown once, unless its flag is set, with an empty risk text and false as
        // the last argument.
        val rateShowedRise = Hawk.get(assetPair.name + "_rate_showed", false)
        if (rateShowedRise) return
        RateWarningDialog(
            act,
            assetPair.name,
            extraRate,
            risk,
            false
        ).show()
    } else if (extraRate.isNullOrEmpty() && riskWarning.isNotEmpty()) {
        extraRate = ""
        // Warnings are joined with newlines and no trailing one. For example, contents A and B
        // become "A\nB".
        riskWarning.forEachIndexed { index, warning ->
            risk += if (index < riskWarning.size - 1) warning.content + "\n" else warning.content
        }
        val riskWarningShowed = Hawk.get(assetPair.name + "_risk_warning", false)
        if (riskWarningShowed) return
        RateWarningDialog(
            act,
            assetPair.name,
            extraRate,
            risk,
            true
        ).show()
    } else {
        // Both are present: each part already marked shown is blanked. For example, with the rate
        // flag set and the risk flag unset, the first dialog carries only the risk text, and the
        // follow-up check below fails.
        val rateShowed2 = Hawk.get(assetPair.name + "_rate_showed", false)
        if (rateShowed2) extraRate = ""
        riskWarning.forEachIndexed { index, warning ->
            risk += if (index < riskWarning.size - 1) warning.content + "\n" else warning.content
        }
        val riskWarningShowed = Hawk.get(assetPair.name + "_risk_warning", false)
        if (riskWarningShowed) risk = ""
        // extraRate is non-null here because the else branch is reached only when it was non-empty
        // or was set to "" just above.
        var dialogExtraRate: String = extraRate!!
        val finalRisk = risk
        RateWarningDialog(
            act,
            assetPair.name,
            dialogExtraRate,
            finalRisk,
            false
        ) {
            // Follow up with the risk warnings alone; clearing the rate text keeps this to one time
            if (dialogExtraRate.isNotBlank() && finalRisk.isNotBlank()) {
                dialogExtraRate = ""
                RateWarningDialog(
                    act,
                    assetPair.name,
                    dialogExtraRate,
                    finalRisk,
                    true
                ).show()
            }
        }.show()
    }
}

// ── Withdraw-only / Login Status ────────────────────────────────────────

fun isLoggedIn() = AccountSessionManager.getInstance().hasToken()

/** A token with its customer: a session whose data can be fetched. */
fun isSessionValid() = AccountSessionManager.getInstance().isLogin

/**
 * With no customer in the session, the result is false.
 */
fun isCustomerWithdrawOnly(): Boolean {
    val user = AccountSessionManager.getInstance().customer
    if (user == null) return false
    return user.isWithdrawOnly
}

// ── Dialog on Top Activity ────────────────────────────────────────────────
fun showDialogOnTopActivity() {
    // The last tracked activity is treated as the top one. With none, nothing happens, and any
    // exception from building or showing the dialog is swallowed.
    val activity = ActivityTracker.getInstance().activities.lastOrNull()
    if (activity != null) {
        try {
            val dialog = WithdrawOnlyAlertDialog(activity)
            dialog.show()
        } catch (e: Exception) {
        }
    }
}

// ── Trading Symbol ────────────────────────────────────────────────────

private val quoteAssets = listOf("ONE", "USDT")

fun getSymbolScale(symbol: String): Int {
    // The match is exact and case-sensitive: "USDT" gives 2, while "usdt" or any other symbol
    // gives 8.
    return if (quoteAssets.contains(symbol)) 2 else 8
}
