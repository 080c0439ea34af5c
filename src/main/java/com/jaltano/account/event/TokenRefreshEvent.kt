package com.jaltano.account.event

/** EventBus event, posted as TokenRefreshEvent(); subscribers only react to its type. */
class TokenRefreshEvent
