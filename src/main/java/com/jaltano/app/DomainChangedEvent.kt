package com.jaltano.app

/** EventBus event posted by DomainHolder when the applied API host changes. */
class DomainChangedEvent
