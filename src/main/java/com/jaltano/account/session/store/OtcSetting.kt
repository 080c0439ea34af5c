package com.jaltano.account.session.store

/**
 * The OTC side of the session as the OTC callers see it: whether an OTC login (status query) is
 * still needed, and whether OTC is disabled for the signed-in account.
 */
class OtcSetting(val loginRequired: Boolean, val disabled: Boolean)
