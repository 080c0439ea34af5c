package com.jaltano.activity

/**
 * The screens' base activity under the name some Kotlin screens use for it: one class, BaseActivity.
 */
typealias AbsActivity = BaseActivity
