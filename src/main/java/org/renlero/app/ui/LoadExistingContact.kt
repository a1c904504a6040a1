/*
 * Fills the contact editor's state from a stored contact. It fetches the contact's detail from the
 * repository and copies its text fields into the MutableState holders, turning nulls into empty
 * strings and keeping only the first website and address. It then rebuilds the phone and email
 * lists and tries to load a shrunk copy of the system contact photo. Last, it expands the extra
 * fields when any of them has text.
 */
package org.renlero.app.ui

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.ByteArrayOutputStream
import org.renlero.app.data.ContactRepository

suspend fun loadExistingContact(repository: ContactRepository, existingContactId: Long?, phones: SnapshotStateList<PhoneField>, emails: SnapshotStateList<EmailField>, context: Context, firstName: MutableState<String>, lastName: MutableState<String>, company: MutableState<String>, jobTitle: MutableState<String>, birthday: MutableState<String>, website: MutableState<String>, notes: MutableState<String>, address: MutableState<String>, photoBytes: MutableState<ByteArray?>, photoBitmap: MutableState<Bitmap?>, showMoreFields: MutableState<Boolean>) {
    // When no detail comes back, the function returns before touching any state, so the lists and
    // fields keep their previous contents.
    val detail = repository.getContactDetail(existingContactId) ?: return
    firstName.value = detail.firstName
    lastName.value = detail.lastName
    company.value = detail.organization ?: ""
    jobTitle.value = detail.jobTitle ?: ""
    birthday.value = detail.birthday ?: ""
    website.value = detail.websites.firstOrNull() ?: ""
    notes.value = detail.notes ?: ""
    address.value = detail.addresses.firstOrNull()?.value ?: ""

    phones.clear()
    // Lists are cleared and refilled; a contact with no numbers gets one empty PhoneField so the
    // editor still shows a blank row (same for emails below).
    if (detail.phoneNumbers.isNotEmpty()) {
        detail.phoneNumbers.forEach { phones.add(PhoneField(it.value, it.type)) }
    } else phones.add(PhoneField())

    emails.clear()
    if (detail.emails.isNotEmpty()) {
        detail.emails.forEach { emails.add(EmailField(it.value, it.type)) }
    } else emails.add(EmailField())

    try {
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, existingContactId!!)
        ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true)?.use { stream ->
            val original = BitmapFactory.decodeStream(stream) ?: return@use
            // Downscale so the longer side is at most maxDim pixels
            val maxDim = 500
            val scaled = if (original.width > maxDim || original.height > maxDim) {
                // Example: a 1000x800 photo gives scale 500/1000 = 0.5, so it becomes 500x400; a
                // 400x300 photo is kept as is.
                val scale = maxDim.toFloat() / maxOf(original.width, original.height)
                Bitmap.createScaledBitmap(original, (original.width * scale).toInt(), (original.height * scale).toInt(), true)
            } else original
            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            // Only a separately created scaled bitmap is recycled here; the original is recycled
            // after the new bitmap is decoded from the JPEG bytes, so the preview matches the
            // stored bytes.
            if (scaled != original) scaled.recycle()
            photoBytes.value = baos.toByteArray()
            photoBitmap.value = BitmapFactory.decodeByteArray(photoBytes.value!!, 0, photoBytes.value!!.size)
            original.recycle()
        }
    } catch (e: Exception) {
        // The photo is optional; loading continues without it
    }

    // This only ever sets the flag to true; it is never cleared here.
    if (company.value.isNotBlank() || jobTitle.value.isNotBlank() || birthday.value.isNotBlank() || website.value.isNotBlank() || notes.value.isNotBlank() || address.value.isNotBlank()) {
        showMoreFields.value = true
    }
}
