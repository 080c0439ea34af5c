/*
 * Holds one response body; the type argument decides whether that body may be null.
 */
package com.jaltano.net

class Response<T>(val body: T)
