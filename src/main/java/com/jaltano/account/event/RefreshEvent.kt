package com.jaltano.account.event

/** EventBus event, posted as RefreshEvent(); subscribers only react to its type. */
class RefreshEvent
