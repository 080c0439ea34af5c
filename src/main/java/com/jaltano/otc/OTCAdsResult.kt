/*
 * Gson fills list from the list key. List<OTCAd> satisfies IOTCAdsResult's List<IOTCAd> because
 * List is covariant.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class OTCAdsResult(@SerializedName("list") override val list: List<OTCAd>) : IOTCAdsResult
