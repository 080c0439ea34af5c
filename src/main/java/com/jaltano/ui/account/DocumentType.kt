/*
 * Declares two identity document kinds: ID and passport.
 */
package com.jaltano.ui.account

enum class DocumentType {
    ID,
    PASSPORT
}
