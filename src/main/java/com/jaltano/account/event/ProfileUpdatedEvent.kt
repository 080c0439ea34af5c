package com.jaltano.account.event

/** EventBus event, posted as ProfileUpdatedEvent(); subscribers only react to its type. */
class ProfileUpdatedEvent
