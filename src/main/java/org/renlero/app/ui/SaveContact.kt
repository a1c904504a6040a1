/*
 * Saves the editor's state on the IO dispatcher. It trims all text, drops blank phone and email
 * rows, and then updates the existing contact or creates a new one. It calls onSave afterwards on
 * the caller's context.
 */
package org.renlero.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.renlero.app.data.ContactRepository

suspend fun saveContact(repository: ContactRepository, existingContactId: Long?, firstName: MutableState<String>, lastName: MutableState<String>, company: MutableState<String>, jobTitle: MutableState<String>, address: MutableState<String>, birthday: MutableState<String>, website: MutableState<String>, notes: MutableState<String>, photoBytes: MutableState<ByteArray?>, onSave: () -> Unit, phones: SnapshotStateList<PhoneField>, emails: SnapshotStateList<EmailField>, isEditing: Boolean) {
    withContext(Dispatchers.IO) {
        // Blank rows are filtered before trimming; the remaining entries become (trimmed text,
        // type) pairs, and the photo bytes may be null.
        val data = ContactRepository.NewContact(firstName = firstName.value.trim(), lastName = lastName.value.trim(), phones = phones.filter { it.number.isNotBlank() }.map { it.number.trim() to it.type }, emails = emails.filter { it.address.isNotBlank() }.map { it.address.trim() to it.type }, organization = company.value.trim(), jobTitle = jobTitle.value.trim(), address = address.value.trim(), birthday = birthday.value.trim(), website = website.value.trim(), notes = notes.value.trim(), contactPhotoBytes = photoBytes.value)
        // When isEditing is true, existingContactId must be non-null.
        if (isEditing) repository.updateContact(existingContactId!!, data) else repository.saveNewContact(data)
    }
    // onSave is skipped if the repository call throws.
    onSave()
}
