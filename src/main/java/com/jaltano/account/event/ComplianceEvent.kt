package com.jaltano.account.event

/** EventBus event, posted as ComplianceEvent(); subscribers only react to its type. */
class ComplianceEvent
