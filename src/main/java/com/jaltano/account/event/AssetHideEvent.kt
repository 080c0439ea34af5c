package com.jaltano.account.event

/** EventBus event: the "hide balances" switch changed; enabled = balances hidden. */
class AssetHideEvent(val enabled: Boolean)
