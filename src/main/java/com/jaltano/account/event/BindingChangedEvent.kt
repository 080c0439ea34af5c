package com.jaltano.account.event

/** EventBus event, posted as BindingChangedEvent(); subscribers only react to its type. */
class BindingChangedEvent
