package com.jaltano.ui.index

import com.jaltano.app.AppConfigLoader
import com.jaltano.app.AppHolder

/**
 * The app's config state as App holds it (App.appState). The markets screens read it before
 * acting on a broadcast that may arrive before the config is loaded.
 */
internal val appState: AppConfigLoader
    get() = AppHolder.app.appState
