package org.renlero.app.ui

import android.os.Handler

import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ParsedContact

class ScannerDeferredAction(
    private val handler: Handler,
    private val contactId: Long?,
    private val onResult: Function1<*, *>,
    private val repository: ContactRepository,
    private val contact: ParsedContact,
    private val onDone: Function0<*>
) : Function0<Any?> {
    override fun invoke(): Any? = handleScannedContact(handler, contactId, onResult, repository, contact, onDone)
}
