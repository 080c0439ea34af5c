package com.jaltano.account.event

/** EventBus event carrying one flag (the Mixin authorisation result in the wallet). */
class MixinAuthEvent @JvmOverloads constructor(val enabled: Boolean = false)
