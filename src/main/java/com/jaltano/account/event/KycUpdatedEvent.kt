package com.jaltano.account.event

/** EventBus event, posted as KycUpdatedEvent(); subscribers only react to its type. */
class KycUpdatedEvent
