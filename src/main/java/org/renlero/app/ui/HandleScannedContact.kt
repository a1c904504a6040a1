package org.renlero.app.ui

import android.os.Handler
import kotlin.concurrent.thread
import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ParsedContact

/**
 * Off the main thread, finds the contact the scanned card matches ([contactId] when the caller
 * knows it) or saves the card as a new contact. On [handler], onResult then gets the contact id
 * paired with the card still to review, or with null for a new contact, and onDone runs.
 */
internal fun handleScannedContact(
    handler: Handler,
    contactId: Long?,
    onResult: (Pair<Long, ParsedContact?>) -> Unit,
    repository: ContactRepository,
    contact: ParsedContact,
    onDone: () -> Unit
) {
    thread {
        val matchId = contactId ?: repository.findMatchingContact(contact)?.id
        val result = if (matchId != null) matchId to contact else repository.saveFromParsedContact(contact)?.let { it to null }
        handler.post {
            if (result != null) onResult(result)
            onDone()
        }
    }
}
