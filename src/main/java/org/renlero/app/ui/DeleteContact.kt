/*
 * Runs the repository delete on the IO dispatcher, then closes the confirmation dialog and calls
 * onDeleted only after that call returns.
 */
package org.renlero.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.renlero.app.data.ContactRepository

internal suspend fun deleteContact(
	onDeleted: () -> Unit,
	repository: ContactRepository,
	contactId: Long,
	showDeleteDialog: MutableState<Boolean>
) {
	withContext(Dispatchers.IO) { repository.deleteContact(contactId) }
	showDeleteDialog.value = false
	onDeleted()
}
