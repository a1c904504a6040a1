/*
 * Hands the user's confirmed updates and the scanned contact to the repository, which writes them
 * to one stored contact.
 */
package org.renlero.app.ui

import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ContactUpdate
import org.renlero.app.data.ParsedContact

internal suspend fun applySelectedContactUpdates(
    repository: ContactRepository,
    contactId: Long,
    confirmedUpdates: List<ContactUpdate>,
    pendingScanned: ParsedContact,
) {
    repository.applySelectedUpdates(contactId, confirmedUpdates, pendingScanned)
}
