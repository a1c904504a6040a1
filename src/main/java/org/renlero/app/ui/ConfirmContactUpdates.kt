/*
 * Ends an update review: it writes the chosen updates when a scan is pending, reloads the contact
 * detail, then clears the pending list and hides the review.
 */
package org.renlero.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ContactUpdate
import org.renlero.app.data.ParsedContact

internal suspend fun confirmContactUpdates(
    repository: ContactRepository,
    contactId: Long,
    confirmedUpdates: List<ContactUpdate>,
    pendingScanned: ParsedContact?,
    detailState: MutableState<ContactDetail?>,
    pendingUpdatesState: MutableState<List<ContactUpdate>>,
    showUpdateReviewState: MutableState<Boolean>,
) {
    // With no pending scan, nothing is written, but the detail is still reloaded and the review
    // still closes.
    if (pendingScanned != null) {
        withContext(Dispatchers.IO) {
            applySelectedContactUpdates(repository, contactId, confirmedUpdates, pendingScanned)
        }
    }
    withContext(Dispatchers.IO) {
        refreshContactDetailAfterApply(repository, contactId, detailState)
    }
    // Emptying the list means reviewPendingUpdates will compute updates afresh on its next call.
    pendingUpdatesState.value = emptyList()
    showUpdateReviewState.value = false
}
