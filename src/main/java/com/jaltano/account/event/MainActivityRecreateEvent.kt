package com.jaltano.account.event

/** EventBus event, posted as MainActivityRecreateEvent(); subscribers only react to its type. */
class MainActivityRecreateEvent
