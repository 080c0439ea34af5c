/*
 * Declares a class with no members, so instances carry no data.
 */
package com.jaltano.app

class LiquidityAddRemoveEvent {}
