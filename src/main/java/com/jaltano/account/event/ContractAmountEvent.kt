package com.jaltano.account.event

/** EventBus event, posted as ContractAmountEvent(); subscribers only react to its type. */
class ContractAmountEvent
