package com.jaltano.app

import com.orhanobut.hawk.Hawk

class AppTheme {
    enum class ThemeMode {
        LIGHT,
        DARK
    }

    companion object ThemeManager2 {
        /** The companion as callers reach it: AppTheme.manager, AppTheme.INSTANCE, AppTheme.instance. */
        @JvmField
        val manager = this

        @JvmField
        val INSTANCE = this

        @JvmField
        val instance = this

        private var currentTheme: ThemeMode? = null

        /**
         * The stored value is read once and cached; DARK is used when nothing is stored.
         */
        fun getTheme(): ThemeMode {
            if (AppTheme.currentTheme == null) {
                AppTheme.currentTheme = Hawk.get("app_current_theme_key", ThemeMode.DARK)
            }
            return AppTheme.currentTheme ?: ThemeMode.DARK
        }

        /**
         * Only the app theme changes; a stored kline theme stays as it was.
         */
        fun toggleTheme() {
            AppTheme.currentTheme = if (isLightTheme) ThemeMode.DARK else ThemeMode.LIGHT
            Hawk.put("app_current_theme_key", AppTheme.currentTheme)
        }

        val isLightTheme: Boolean
            get() = getTheme() == ThemeMode.LIGHT

        val isDarkTheme: Boolean
            get() = !isLightTheme

        /** The theme in use (same as getTheme()). */
        fun getCurrentTheme(): ThemeMode = getTheme()

        /**
         * Not cached: read on every call, defaulting to the app theme until a kline theme is
         * stored.
         */
        fun getKlineTheme(): ThemeMode {
            return Hawk.get("kline_current_theme_key", getTheme())
        }

        fun toggleKlineTheme() {
            Hawk.put("kline_current_theme_key", if (isKlineLightTheme) ThemeMode.DARK else ThemeMode.LIGHT)
        }

        val isKlineLightTheme: Boolean
            get() = getKlineTheme() == ThemeMode.LIGHT
    }
}
