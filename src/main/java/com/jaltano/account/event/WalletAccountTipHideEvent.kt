package com.jaltano.account.event

/** EventBus event, posted as WalletAccountTipHideEvent(); subscribers only react to its type. */
class WalletAccountTipHideEvent
