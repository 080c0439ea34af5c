package com.jaltano.account.event

/** EventBus event, posted as ChangeThemeEvent(); subscribers only react to its type. */
class ChangeThemeEvent
