/*
 * Binds all arguments of handleScannedContact into a no-argument function object, so the call can
 * be stored and later run with exactly these values.
 */
package org.renlero.app.ui

import android.os.Handler

import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ParsedContact

class ScannerDeferredAction(
    private val handler: Handler,
    private val contactId: Long?,
    private val onResult: (Pair<Long, ParsedContact?>) -> Unit,
    private val repository: ContactRepository,
    private val contact: ParsedContact,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() = handleScannedContact(handler, contactId, onResult, repository, contact, onDone)
}
