package com.jaltano.constant

/**
 * Fixed values of the app. URLs here are paths on the help-center host; callers complete them with
 * toLocalizedHostUrl() ("zh-cn" is replaced by the user's language).
 */
object AppConstants {
    /** Help-center article on resetting a forgotten asset PIN. */
    const val USER_FORGOT_PIN_URL = "hc/zh-cn/articles/forgot-asset-pin"
}
