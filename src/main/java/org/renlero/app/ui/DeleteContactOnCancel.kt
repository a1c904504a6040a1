package org.renlero.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.renlero.app.data.ContactRepository

/** Deletes the existing contact on the IO dispatcher, then calls onCancel. */
internal suspend fun deleteContactOnCancel(
    repository: ContactRepository,
    existingContactId: Long?,
    onCancel: () -> Unit
) {
    withContext(Dispatchers.IO) { repository.deleteContact(existingContactId!!) }
    onCancel()
}
