package com.jaltano.account.event

/** EventBus event: the "hide balances" switch changed; enabled = balances hidden. */
class StateEvent(val enabled: Boolean)
