/*
 * Declares a field-less class whose instances carry no data.
 */
package com.jaltano.ui.account

class UserLoginAtLastEvent
