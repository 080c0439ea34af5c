/*
 * Gathers static helpers used across the app: density conversions, connectivity and clipboard
 * access, soft-keyboard control, decimal-string formatting, digesting, date formatting,
 * trading-pair checks, theme-aware drawable tinting and root detection. Most methods stand alone.
 * The themed* methods all delegate to tintDrawable with a color picked from AppTheme.manager.
 * isPairSupported falls back to isDashSymbolValid, which uses toUpperCaseUs, and isDeviceRooted
 * chains three private probes and stops at the first positive one. No method reads or writes
 * shared fields, so calls can come in any order.
 */
package com.jaltano.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.jaltano.app.AppTheme;
import com.jaltano.app.DomainHolder;
import com.jaltano.model.AssetPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import one.big.R;

public class AppUtils {

    private static SimpleDateFormat dateFormat;

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel instead of
     * truncating; for 10dp at density 2.75, 27.5 + 0.5 = 28.0 gives 28.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale, and rounds the same way;
     * 42px at scaledDensity 3.0 gives 14.0 + 0.5, which truncates to 14.
     */
    public static int pxToSp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise reports
     * whether the active network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Truncates or zero-pads the fractional part of a numeric string to exactly scale digits,
     * working purely on text and never rounding. Null or empty input is returned unchanged. For
     * example, ("1.23456", 2) gives "1.23", ("1.2", 3) gives "1.200", ("5", 2) gives "5.00" and
     * ("3.9", 0) gives "3".
     */
    public static String formatDecimalPlaces(String srcStr, int scale) {
        if (!TextUtils.isEmpty(srcStr)) {
            if (scale > 0) {
                if (srcStr.contains(".")) {
                    String[] split = srcStr.split("\\.");
                    // Inputs with more than one dot fall through unchanged. So does a trailing dot
                    // such as "1.", because split drops the trailing empty piece and leaves one
                    // element.
                    if (split.length == 2) {
                        String dec = split[1];
                        StringBuilder decimalBuilder = new StringBuilder(dec);
                        if (dec.length() > scale) {
                            // Cuts rather than rounds, so "0.999" with scale 2 becomes "0.99".
                            decimalBuilder = new StringBuilder(dec.substring(0, scale));
                        } else {
                            int remain = scale - dec.length();
                            for (int i = remain; i > 0; i--) {
                                decimalBuilder.append("0");
                            }
                        }
                        srcStr = split[0] + "." + decimalBuilder.toString();
                    }
                } else {
                    // With no dot, the dot is appended first, so the target length is the new
                    // length plus scale; "5" becomes "5." with target 2 + 2 = 4, then "5.0" and
                    // "5.00".
                    srcStr = srcStr + ".";
                    String fillZero = "0";
                    int fillZeroCount = srcStr.length() + scale;
                    while (srcStr.length() < fillZeroCount) {
                        srcStr = srcStr + fillZero;
                    }
                }
            } else {
                // A scale of zero or less drops everything after the first dot, again without
                // rounding.
                if (srcStr.contains(".")) {
                    String[] split = srcStr.split("\\.");
                    srcStr = split[0];
                }
            }
        }
        return srcStr;
    }

    public static String defaultZero(String str) {
        if (TextUtils.isEmpty(str)) return "0";
        return str;
    }

    /**
     * toPlainString avoids scientific notation, so a value like 1E+3 prints as "1000"; null prints
     * as "0".
     */
    public static String toPlainStringOrZero(BigDecimal bigDecimal) {
        if (bigDecimal == null) bigDecimal = BigDecimal.ZERO;
        return bigDecimal.toPlainString();
    }

    public static BigDecimal nullToZero(BigDecimal bigDecimal) {
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting a plain-text clip replaces whatever was on the system clipboard.
        ClipData clip = ClipData.newPlainText("text/plain", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns an empty string when the clipboard holds no clip; otherwise returns the text of only
     * the first item. coerceToText turns non-text items such as URIs into their textual form.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return "";
        } else {
            ClipData clipdata = clipboard.getPrimaryClip();
            ClipData.Item item = clipdata.getItemAt(0);
            CharSequence text = item.coerceToText(context);
            return text.toString();
        }
    }

    public static boolean isGooglePlayBuild() {
        return true;
    }

    /**
     * Loads the drawable, optionally mutates it, and applies a single-color tint list through
     * DrawableCompat so tinting also works on older platforms. Mutating gives the drawable its own
     * state, so the tint does not leak to other drawables loaded from the same resource.
     */
    public static Drawable tintDrawable(Context context, int drawableResId, int color, boolean mutate) {
        Drawable drawable = mutate ? ContextCompat.getDrawable(context, drawableResId).mutate() : ContextCompat.getDrawable(context, drawableResId);
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color));

        return wrapped;
    }

    /**
     * Hides the soft keyboard for the focused view, passing a null window token when nothing has
     * focus. HIDE_NOT_ALWAYS leaves open a keyboard that the user opened explicitly.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(View inputView) {
        // Focus is requested first because showSoftInput acts on a view that has input focus;
        // SHOW_IMPLICIT marks the request as not user-initiated.
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showActivityKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Targets whatever view currently has focus in the activity, and passes null when none
        // does.
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True for null as well as for an empty collection.
     */
    public static boolean isEmptyCollection(Collection collection) {
        if (collection == null || collection.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the UTF-8 bytes of the string and returns the digest as lowercase hex. Returns null
     * if the digest can't be created; a null str throws inside the try and also yields null.
     */
    public static String toHexDigest(String str) {
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("");
            byte[] bytes = msgDigest.digest(str.getBytes(Charset.forName("UTF-8")));
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1, 3) keeps the last two, so
                // every byte gets a leading zero when needed; byte 0x0A becomes 0x10A, then "10a",
                // then "0a".
                stringBuilder.append(Integer.toHexString(0x0100 + (bytes[i] & 0x00FF)).substring(1, 3));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only when the focused view is a TextView, which includes EditText; otherwise, including
     * when nothing has focus, the call does nothing.
     */
    public static void hideDialogKeyboard(Dialog dialog) {
        View focusedView = dialog.getCurrentFocus();
        if (focusedView instanceof TextView) {
            InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    public static boolean isEmailAddress(String text) {
        String regex = "";
        return Pattern.matches(regex, text);
    }

    public static boolean isChinaPhoneNumber(String text) {
        String regex = "";
        return Pattern.matches(regex, text);
    }

    /**
     * Pattern.matches requires each pattern to match the whole text; the result is true only when
     * at least two of the three checks succeed.
     */
    public static boolean matchesMultiplePatterns(String text) {
        int matchCount = 0;

        if (Pattern.matches("", text)) {
            matchCount++;
        }
        if (Pattern.matches("", text)) {
            matchCount++;
        }
        if (Pattern.matches("", text)) {
            matchCount++;
        }

        return matchCount > 1;
    }

    /**
     * A NameNotFoundException means the package isn't installed; it is logged and false is
     * returned.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            app_installed = info != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_installed;
    }

    public static String formatDateTime(long timeStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("");
        return formatter.format(new Date(timeStamp));
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe; output
     * uses the default locale and time zone.
     */
    public static String formatDate(long timeStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(new Date(timeStamp));
    }

    /**
     * A null pair is unsupported. When the pair lists any zone classes, support depends only on
     * membership in that list; otherwise the decision falls back to the dash-separated name.
     */
    public static boolean isPairSupported(AssetPair pair) {
        if (pair == null) return false;
        List<String> zoneClass = pair.getZoneClass();
        if (zoneClass != null && !zoneClass.isEmpty()) {
            return zoneClass.contains("");
        }
        return isDashSymbolValid(pair.getName());
    }

    /**
     * Requires a dash, takes the part before the first dash, upper-cases it with US rules and
     * matches it against a pattern; "btc-usdt" is tested as "BTC". A null symbol throws
     * NullPointerException.
     */
    public static boolean isDashSymbolValid(String symbol) {
        if (! symbol.contains("-")) return false;
        String alias = symbol.split("-")[0];
        return Pattern.matches("", AppUtils.toUpperCaseUs(alias));
    }

    public static void handleError(Throwable throwable) {
    }

    /**
     * Short-circuits, so the which lookup, which starts a process, runs only when both cheaper
     * checks fail.
     */
    public static boolean isDeviceRooted() {
        return hasTestKeys() || hasSuperuserFile() || canExecuteSu();
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Build.TAGS contains "test-keys" when the system image was signed with test keys rather
        // than release keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuperuserFile() {
        String[] paths = {
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
                "/su/bin/su"
        };
        // Returns true on the first listed path that exists.
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean canExecuteSu() {
        Process process = null;
        try {
            // Runs which and treats any line of output as a found binary; any failure, including
            // an exec error, reports false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "" + ""});
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
            );
            return reader.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // Destroying the process in finally releases it on every path, including the early
            // return.
            if (process != null) process.destroy();
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data field; this is a
     * color only when the attribute resolves to a color value.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public static Drawable themedIcon(Context context, int iconRes) {
        // The light theme tints with the gray color and every other theme with white; mutate is
        // true, so each call returns an independently tinted drawable.
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            return tintDrawable(context, iconRes, context.getResources().getColor(R.color.gray_A8B4BF_light), true);
        } else {
            return tintDrawable(context, iconRes, context.getResources().getColor(R.color.white_FFFFFF), true);
        }
    }

    public static Drawable themedIconAlt(Context context, int iconRes) {
        // Same colors as themedIcon, but chosen by getKlineTheme() instead of the app-wide current
        // theme.
        if (AppTheme.manager.getKlineTheme() == AppTheme.ThemeMode.LIGHT) {
            return tintDrawable(context, iconRes, context.getResources().getColor(R.color.gray_A8B4BF_light), true);
        } else {
            return tintDrawable(context, iconRes, context.getResources().getColor(R.color.white_FFFFFF), true);
        }
    }

    /**
     * Picks between caller-supplied colors by the current theme: colorLight for the light theme
     * and colorLegacy for any other.
     */
    public static Drawable themedDrawable(Context context, int iconRes, int colorLight, int colorLegacy) {
        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            return tintDrawable(context, iconRes, colorLight, true);
        } else {
            return tintDrawable(context, iconRes, colorLegacy, true);
        }
    }

    public static boolean isDomainHolderReady() {
        DomainHolder instance = DomainHolder.INSTANCE;
        return false;
    }

    /**
     * Locale.US keeps case mapping independent of the device locale, where rules such as the
     * Turkish dotted and dotless i would otherwise change results.
     */
    public static String toUpperCaseUs(String str) {
        return str.toUpperCase(Locale.US);
    }

    public static String toLowerCaseUs(String str) {
        return str.toLowerCase(Locale.US);
    }
}
