package org.renlero.app.data

/**
 * Detailed contact information.
 */
data class ContactDetail(
    val id: Long,
    val lookupKey: String,
    val displayName: String,
    val photoUri: String? = null,

    // Name components
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String = "",
    val namePrefix: String = "",
    val nameSuffix: String = "",
    val phoneNumbers: List<LabeledValue> = emptyList(),
    val emails: List<LabeledValue> = emptyList(),
    val addresses: List<LabeledValue> = emptyList(),

    // Organization
    val organization: String? = null,
    val jobTitle: String? = null,

    // Other fields
    val birthday: String? = null,
    val websites: List<String> = emptyList(),
    val notes: String? = null
)
