package com.jaltano.account.event

/** EventBus event, posted as LogoutEvent(); subscribers only react to its type. */
class LogoutEvent
