package com.jaltano.account.event

/** EventBus event, posted as ContractRoeChangeEvent(); subscribers only react to its type. */
class ContractRoeChangeEvent
