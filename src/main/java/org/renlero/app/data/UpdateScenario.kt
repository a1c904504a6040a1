package org.renlero.app.data

/**
 * How a scanned field relates to what the contact already holds.
 */
enum class UpdateScenario {
    newData,        // The contact has no value in this field
    singleValue,    // A single-valued field holds another value
    multiSingle,    // A multi-valued field holds exactly one value
    multiMany       // A multi-valued field holds several values
}
