/*
 * Deletes one contact and returns the repository's Boolean result unchanged.
 */
package org.renlero.app.ui

import org.renlero.app.data.ContactRepository

internal suspend fun deleteContactById(
    repository: ContactRepository,
    contactId: Long,
): Boolean = repository.deleteContact(contactId)
