package com.jaltano.account.event

/** EventBus event carrying one flag (the Mixin authorisation result in the wallet). */
class FlagEvent @JvmOverloads constructor(val enabled: Boolean = false)
