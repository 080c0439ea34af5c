package com.jaltano.app

import com.google.gson.reflect.TypeToken

// Carries the generic Config type for Gson.
class ConfigTypeToken internal constructor() : TypeToken<AppConfigLoader.Config>()
