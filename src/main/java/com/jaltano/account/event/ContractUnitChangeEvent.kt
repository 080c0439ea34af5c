package com.jaltano.account.event

/** EventBus event, posted as ContractUnitChangeEvent(); subscribers only react to its type. */
class ContractUnitChangeEvent
