/*
 * Keeps the push service's account binding and tags in step with the app's state. updateAccount
 * binds or clears the account and then always rebuilds the tags through updateTags. updateTags
 * first deletes every tag in the fixed known set that does not currently apply, then appends the
 * current environment and language tags.
 */
package com.jaltano.app.push

import com.jaltano.app.AppHolder
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.tencent.android.tpush.XGPushManager

object PushAccountManager {
    @JvmField
    val Instance = this

    fun updateAccount(account: String?) {
        // A null or empty account clears every bound account instead of binding a blank one.
        if (account == null || account.isEmpty()) {
            XGPushManager.clearAccounts(AppHolder.app)
        } else {
            // Passes a single account with type 0; the null callback means the outcome is not
            // observed here.
            XGPushManager.upsertAccounts(
                AppHolder.app,
                listOf(XGPushManager.AccountInfo(0, account)),
                null)
        }
        updateTags()
    }

    fun updateTags() {
        val env = if (AppUtils.isDomainHolderReady()) "development" else "production"
        val tags = setOf(env, getLanguageTag())
        val knownTags = setOf("development", "production", "zh_CN", "zh_TW", "ko_KR", "ru_RU", "en_US")
        // For example, production with a saved ko-KR language gives the tags production and ko_KR,
        // so development, zh_CN, zh_TW, ru_RU and en_US are deleted.
        XGPushManager.delTags(
            AppHolder.app,
            "delTag",
            knownTags - tags,
            null)
        XGPushManager.appendTags(
            AppHolder.app,
            "appendTag",
            tags,
            null)
    }

    private fun getLanguageTag(): String {
        // Any unlisted or missing saved language falls back to en_US.
        return when (LanguageUtils.getSavedLanguage(AppHolder.app)) {
            "zh-CN" -> "zh_CN"
            "zh-TW" -> "zh_TW"
            "ko-KR" -> "ko_KR"
            "ru-RU" -> "ru_RU"
            else -> "en_US"
        }
    }
}
