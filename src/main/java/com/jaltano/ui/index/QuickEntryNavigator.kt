package com.jaltano.ui.index

import android.app.Activity
import android.text.TextUtils
import com.jaltano.manager.DeepLinkHandler
import com.jaltano.model.HomeConfig
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.replaceCurrentHost

/**
 * Opens what a home quick entry points at: its in-app link when the app can route it, otherwise
 * its web link in the app's web view.
 */
object QuickEntryNavigator {

    fun navigate(act: Activity, entry: HomeConfig.ConfigBundle.QuickEntry) {
        val nativeUrl = entry.nativeUrl
        if (!TextUtils.isEmpty(nativeUrl) && DeepLinkHandler.handleDeepLink(act, nativeUrl)) {
            return
        }
        val linkUrl = entry.linkUrl
        if (!TextUtils.isEmpty(linkUrl)) {
            ActivityNavigator.openWebUrl(act, linkUrl.replaceCurrentHost())
        }
    }
}
