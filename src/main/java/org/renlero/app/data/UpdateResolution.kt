package org.renlero.app.data

/**
 * What to do with a field's scanned values.
 */
enum class UpdateResolution {
    add,
    replace,
    keepBoth,
    keepAll,
    replaceAll,
    decline
}
