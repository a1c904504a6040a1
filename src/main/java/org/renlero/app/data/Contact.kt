/*
 * Holds one device contact, with the alternate name and photo URI defaulting to null.
 */
package org.renlero.app.data

data class Contact(
    val id: Long,
    val lookupKey: String,
    val displayName: String,
    val displayNameAlt: String? = null,
    val photoUri: String? = null
)
