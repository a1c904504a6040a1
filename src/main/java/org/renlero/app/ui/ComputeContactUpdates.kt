/*
 * Asks the repository which changes the scanned contact would make to a stored contact, and
 * returns that list unfiltered.
 */
package org.renlero.app.ui

import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ContactUpdate
import org.renlero.app.data.ParsedContact

internal suspend fun computeContactUpdates(
    repository: ContactRepository,
    contactId: Long,
    pendingScanned: ParsedContact,
): List<ContactUpdate> = repository.computeStructuredUpdates(contactId, pendingScanned)
