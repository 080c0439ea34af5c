package com.jaltano.account.event

/** EventBus event, posted as OtcStatusEvent(); subscribers only react to its type. */
class OtcStatusEvent
