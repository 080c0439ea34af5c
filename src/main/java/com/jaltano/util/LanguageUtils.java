/*
 * Stores, validates and applies the user's chosen UI language. The allowed language ids and
 * display names come from string arrays chosen by a build flavor, read from the app_config.json
 * asset. getSavedLanguage checks the stored id against that map, and applyLocale turns it into a
 * Locale applied to a Context. Flavor, language map and current language are cached in static
 * fields, so the first lookups fix them for the process unless setLanguage replaces the language.
 */
package com.jaltano.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.jaltano.app.AppConfigLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import one.big.R;

public class LanguageUtils {

    private static String currentLanguage;

    private static String flavor = "";

    public static boolean isMultiLanguage(Context context) {

        CharSequence entries[];
        int arrId;

        String flavor = getBuildFlavor(context);

        // "bigone" selects one pair of arrays; any other flavor, including an empty one after a
        // failed config read, uses the dubai arrays.
        if (flavor.equals("bigone")) {
            arrId = R.array.language_array_bigone;
        } else {
            arrId = R.array.language_array_dubai;
        }

        entries = context.getResources().getTextArray(arrId);
        // True only when the names array holds more than one entry.
        return entries.length > 1;
    }

    public static String getSavedLanguage(Context context) {
        // Preferences are read only on the first call; afterwards the cached value is returned. A
        // stored id that is not a key of the language map is cached as an empty string.
        if (currentLanguage == null) {

            SharedPreferences prefs = context.getSharedPreferences("language", Context.MODE_PRIVATE);
            String item = prefs.getString("language", "");
            Map<String, String> languageMap = getLanguageMap(context);
            if (languageMap.containsKey(item)) {
                currentLanguage = item;
            } else {
                currentLanguage = "";
            }
        }
        return currentLanguage;
    }

    public static void setLanguage(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences("language", Context.MODE_PRIVATE);

        // apply() writes asynchronously, so the static cache is updated right away to keep later
        // reads consistent.
        prefs.edit().putString("language", language).apply();
        currentLanguage = language;

        Context c = UiUtilsKt.getAppContext();
        Locale loc = parseLocale(language);
        // The replacement app context always goes through createConfigurationContext, whatever SDK
        // version runs.
        Context newContext = updateConfigContext(c, loc);

        UiUtilsKt.setAppContext(newContext);
    }

    /**
     * Whether the current locale's language is Chinese (any region or script).
     */
    public static boolean isChinese() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }

    public static boolean isDefaultLocale() {
        return Locale.getDefault().getLanguage().equals(new Locale("").getLanguage());
    }

    private static Map<String, String> languageMap;

    /**
     * Maps each language id to its display name by pairing the two arrays by index. Ids beyond the
     * length of the names array are dropped, and a duplicate id keeps the later name. The map is
     * built once and reused.
     */
    public static Map<String, String> getLanguageMap(Context context) {

        if (languageMap == null) {

            String flavor = getBuildFlavor(context);

            CharSequence keys[];
            CharSequence values[];
            int arrId;
            int namesArrId;

            if (flavor.equals("bigone")) {
                arrId = R.array.language_id_array_bigone;
                namesArrId = R.array.language_array_bigone;
            } else {
                arrId = R.array.language_id_array_dubai;
                namesArrId = R.array.language_array_dubai;
            }

            keys = context.getResources().getTextArray(namesArrId);
            values = context.getResources().getTextArray(arrId);

            languageMap = new HashMap<>();
            for (int i = 0; i < values.length; i++) {
                if (i < keys.length) {
                    languageMap.put(values[i].toString(), keys[i].toString());
                }
            }
        }

        return languageMap;
    }

    /**
     * Also sets the JVM default locale, which isChinese reads. On API 24 and newer a new
     * configured Context is returned; on older versions resources are updated in place and the
     * same context comes back.
     */
    public static Context applyLocale(Context context) {

        String languageKey = getSavedLanguage(context);
        Locale locale = parseLocale(languageKey);
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateConfigContext(context, locale);
        } else {
            return updateResourcesLegacy(context, locale);
        }
    }

    private static Context updateConfigContext(Context context, Locale locale) {

        Resources res = context.getResources();

        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        config.fontScale = 1; //prevent fontScale adjust

        context = context.createConfigurationContext(config);

        return context;
    }

    private static Context updateResourcesLegacy(Context context, Locale locale) {

        Resources res = context.getResources();

        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        conf.fontScale = 1; //prevent fontScale adjust

        res.updateConfiguration(conf, res.getDisplayMetrics());
        return context;
    }

    /**
     * Splits on dashes: "zh-CN" gives language zh with country CN, while a key with no dash, such
     * as "en", becomes a language-only Locale.
     */
    private static Locale parseLocale(String languageKey) {
        String[] parts = languageKey.split("-");
        return parts.length > 1 ?
                parts[0].equals("") ? new Locale("") : new Locale(parts[0], parts[1])
                : new Locale(languageKey);
    }

    /**
     * Parses the config asset only while the cached flavor is empty, so a failed read is retried
     * on the next call. Any exception is swallowed, and the current value is returned.
     */
    private static String getBuildFlavor(Context context) {

        if (TextUtils.isEmpty(flavor)) {

            try {
                InputStream is = context.getAssets().open("app_config.json");
                Gson gson = new Gson();
                InputStreamReader reader = new InputStreamReader(is);
                // gson is declared as Gson, so the instanceof test always holds and parsing goes
                // through NBSGsonInstrumentation.fromJson.
                AppConfigLoader.Config config = (AppConfigLoader.Config) (!(gson instanceof Gson)
                        ? gson.fromJson(reader, AppConfigLoader.Config.class)
                        : NBSGsonInstrumentation.fromJson((Gson) gson, reader, AppConfigLoader.Config.class));
                is.close();

                flavor = config.getBrokerName();

            } catch (Exception e) {
            }
        }

        return flavor;
    }
}
