package com.jaltano.account.event

/** EventBus event, posted as UserRegisterEvent(); subscribers only react to its type. */
class UserRegisterEvent
