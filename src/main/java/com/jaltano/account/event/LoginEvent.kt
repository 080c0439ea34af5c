package com.jaltano.account.event

/** EventBus event, posted as LoginEvent(); subscribers only react to its type. */
class LoginEvent
