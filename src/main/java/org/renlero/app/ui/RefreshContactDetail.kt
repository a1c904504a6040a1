/*
 * Reloads one contact's record into the detail state; it does not suspend, so reviewPendingUpdates
 * calls it on Dispatchers.IO.
 */
package org.renlero.app.ui

import androidx.compose.runtime.MutableState
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository

internal fun refreshContactDetail(
    repository: ContactRepository,
    contactId: Long,
    detailState: MutableState<ContactDetail?>,
) {
    detailState.value = repository.getContactDetail(contactId)
}
