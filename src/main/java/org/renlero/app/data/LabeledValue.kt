package org.renlero.app.data

/**
 * Represents a labeled contact field value with type information.
 */
data class LabeledValue(
    val value: String,
    val label: String,
    val type: Int = 0
)
