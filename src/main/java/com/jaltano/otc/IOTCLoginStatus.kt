/*
 * Login result: a session token with expiry string, user identity and role, and flags asking for
 * name or phone setup.
 */
package com.jaltano.otc

interface IOTCLoginStatus {

    val cid: String
    val code: Int
    val expire: String
    val name: String
    val role: Int
    val shouldInitName: Boolean
    val shouldInitPhone: Boolean
    val token: String

}
