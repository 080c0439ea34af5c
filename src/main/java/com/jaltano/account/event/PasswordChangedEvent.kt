package com.jaltano.account.event

/** EventBus event, posted as PasswordChangedEvent(); subscribers only react to its type. */
class PasswordChangedEvent
