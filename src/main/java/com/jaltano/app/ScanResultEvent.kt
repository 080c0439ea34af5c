package com.jaltano.app

/**
 * Has no members and carries no state or behaviour.
 */
class ScanResultEvent
