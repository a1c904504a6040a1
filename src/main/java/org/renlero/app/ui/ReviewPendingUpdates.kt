/*
 * Prepares the update review for a contact: it reloads the detail on Dispatchers.IO, then, for a
 * pending scan, computes the proposed updates once and stores them in the pending list that
 * confirmContactUpdates later clears.
 */
package org.renlero.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ContactUpdate
import org.renlero.app.data.ParsedContact

internal suspend fun reviewPendingUpdates(
    repository: ContactRepository,
    contactId: Long,
    pendingScanned: ParsedContact?,
    detailState: MutableState<ContactDetail?>,
    pendingUpdatesState: MutableState<List<ContactUpdate>>,
) {
    withContext(Dispatchers.IO) {
        refreshContactDetail(repository, contactId, detailState)
    }

    // Updates are only computed when a scan is pending and none have been computed yet.
    if (pendingScanned != null && pendingUpdatesState.value.isEmpty()) {
        Log.d(
            "ContactDetail",
            "Computing updates for contact $contactId with scanned: org=${pendingScanned.organization}, title=${pendingScanned.title}, bday=${pendingScanned.birthday}"
        )
        val computedUpdates = withContext(Dispatchers.IO) {
            computeContactUpdates(repository, contactId, pendingScanned)
        }
        // Logs each update as fieldName(scenario) under the ContactDetail tag.
        Log.d(
            "ContactDetail",
            "Computed ${computedUpdates.size} updates: ${computedUpdates.map { "${it.fieldName}(${it.scenario})" }}"
        )
        // If the repository finds no updates, the list stays empty, so each later call with the
        // same scan computes them again.
        pendingUpdatesState.value = computedUpdates
    }
}
