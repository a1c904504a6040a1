package org.renlero.app.ui

import androidx.compose.runtime.MutableState
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository

/**
 * Same as refreshContactDetail, for the refresh once updates are applied. It blocks, so callers
 * run it on Dispatchers.IO.
 */
internal fun refreshContactDetailAfterApply(
    repository: ContactRepository,
    contactId: Long,
    detailState: MutableState<ContactDetail?>,
) {
    detailState.value = repository.getContactDetail(contactId)
}
