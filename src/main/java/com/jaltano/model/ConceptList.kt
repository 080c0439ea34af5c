/*
 * Wraps the JSON "concepts" array of Concept, empty when the key is missing.
 */
package com.jaltano.model

import com.google.gson.annotations.SerializedName

class ConceptList {
    @SerializedName("concepts")
    val concepts: MutableList<Concept> = mutableListOf()
}
