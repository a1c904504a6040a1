package org.renlero.app.data

/**
 * A contact read from a vCard. Phone and email types are the vCard TYPE values, uppercased.
 */
data class ParsedContact(
    val displayName: String,
    val firstName: String = "",
    val lastName: String = "",
    val phones: List<ParsedPhone> = emptyList(),
    val emails: List<ParsedEmail> = emptyList(),
    val addresses: List<String> = emptyList(),
    val organization: String? = null,
    val title: String? = null,
    val birthday: String? = null,
    val websites: List<String> = emptyList(),
    val photo: ByteArray? = null
)

data class ParsedPhone(val number: String, val type: String)

data class ParsedEmail(val address: String, val type: String)
