/*
 * Reads and writes device contacts through Android's ContactsContract provider. Reads start from
 * the Contacts table, by search or by id, and getContactDetail then folds each of the contact's
 * Data rows into a ContactDetail. Every write first finds or makes a raw contact, then adds one
 * Data row per value through insertData; a new contact's id is looked up from its raw contact
 * afterwards. Merging a scanned card runs findMatchingContact, then computeStructuredUpdates to
 * list differing fields, then applySelectedUpdates with the user's chosen resolutions.
 */
package org.renlero.app.data

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

/**
 * Reads and writes the phone's contacts through the Contacts provider. Every call blocks, so
 * callers run it on Dispatchers.IO.
 */
class ContactRepository(private val context: Context) {

    /**
     * The contact form's values. Phones and emails pair a value with its ContactsContract type.
     */
    data class NewContact(
        val firstName: String,
        val lastName: String,
        val phones: List<Pair<String, Int>>,
        val emails: List<Pair<String, Int>>,
        val organization: String,
        val jobTitle: String,
        val address: String,
        val birthday: String,
        val website: String,
        val notes: String,
        val contactPhotoBytes: ByteArray?
    )

    private val resolver: ContentResolver = context.contentResolver

    /**
     * Order matters: queryContacts reads these columns by position, 0 to 4.
     */
    private val contactColumns = arrayOf(
        Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY,
        Contacts.DISPLAY_NAME_ALTERNATIVE, Contacts.PHOTO_URI
    )

    /**
     * Sorted by display name, or by the alternative "Last, First" name when [sortByLastName].
     */
    fun getAllContacts(sortByLastName: Boolean): List<Contact> {
        val sortColumn = if (sortByLastName) Contacts.DISPLAY_NAME_ALTERNATIVE else Contacts.DISPLAY_NAME_PRIMARY
        // COLLATE NOCASE sorts "anna" and "Anna" together instead of putting every upper-case name
        // first.
        return queryContacts(null, null, "$sortColumn COLLATE NOCASE ASC")
    }

    /**
     * Contacts whose name, phone number or email contains [query].
     */
    fun searchContacts(query: String): List<Contact> {
        // A set, since one contact can match through several rows, such as its name and an email.
        val ids = mutableSetOf<Long>()
        // Matches DATA1, which holds the display name, number or address for these three MIME
        // types, as stored; "ann" becomes LIKE '%ann%', and a blank query becomes '%%', which
        // matches every such row.
        resolver.query(
            Data.CONTENT_URI, arrayOf(Data.CONTACT_ID),
            "${Data.MIMETYPE} IN (?, ?, ?) AND ${Data.DATA1} LIKE ?",
            arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, "%${query.trim()}%"),
            null
        )?.use { c -> while (c.moveToNext()) ids.add(c.getLong(0)) }
        // Results come back sorted by primary display name, not in match order.
        return queryContactsById(ids)
    }

    /**
     * Null for a null id or an id with no contact. Data rows are read in _ID order: phones,
     * emails, addresses and websites are appended, while name, organization, birthday and notes
     * take the last row of their kind.
     */
    fun getContactDetail(contactId: Long?): ContactDetail? {
        if (contactId == null) return null
        val contact = queryContactsById(listOf(contactId)).firstOrNull() ?: return null
        var detail = ContactDetail(contact.id, contact.lookupKey, contact.displayName, contact.photoUri)
        resolver.query(Data.CONTENT_URI, null, "${Data.CONTACT_ID} = ?", arrayOf(contactId.toString()), "${Data._ID} ASC")?.use { c ->
            fun text(column: String) = c.getString(c.getColumnIndexOrThrow(column)) ?: ""
            while (c.moveToNext()) {
                val value = text(Data.DATA1)
                // DATA2 holds the type for phone, email, postal and event rows; the other kinds
                // here ignore it.
                val type = c.getInt(c.getColumnIndexOrThrow(Data.DATA2))
                detail = when (text(Data.MIMETYPE)) {
                    StructuredName.CONTENT_ITEM_TYPE -> detail.copy(
                        firstName = text(StructuredName.GIVEN_NAME), lastName = text(StructuredName.FAMILY_NAME),
                        middleName = text(StructuredName.MIDDLE_NAME), namePrefix = text(StructuredName.PREFIX),
                        nameSuffix = text(StructuredName.SUFFIX)
                    )
                    Phone.CONTENT_ITEM_TYPE -> detail.copy(phoneNumbers = detail.phoneNumbers +
                        LabeledValue(value, Phone.getTypeLabel(context.resources, type, null).toString(), type))
                    Email.CONTENT_ITEM_TYPE -> detail.copy(emails = detail.emails +
                        LabeledValue(value, Email.getTypeLabel(context.resources, type, null).toString(), type))
                    StructuredPostal.CONTENT_ITEM_TYPE -> detail.copy(addresses = detail.addresses +
                        LabeledValue(value, StructuredPostal.getTypeLabel(context.resources, type, null).toString(), type))
                    // For organization rows DATA1 is the company; empty values become null so the
                    // detail screen skips them.
                    Organization.CONTENT_ITEM_TYPE -> detail.copy(
                        organization = value.ifEmpty { null }, jobTitle = text(Organization.TITLE).ifEmpty { null }
                    )
                    // Only birthday events are kept; other event types leave the detail unchanged.
                    Event.CONTENT_ITEM_TYPE -> if (type == Event.TYPE_BIRTHDAY) detail.copy(birthday = value) else detail
                    Website.CONTENT_ITEM_TYPE -> detail.copy(websites = detail.websites + value)
                    Note.CONTENT_ITEM_TYPE -> detail.copy(notes = value)
                    else -> detail
                }
            }
        }
        return detail
    }

    /**
     * True when the provider reports at least one row deleted.
     */
    fun deleteContact(id: Long): Boolean =
        resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null) > 0

    fun saveNewContact(contact: NewContact): Long? {
        // Null when the raw contact cannot be inserted; the id lookup afterwards can also give
        // null.
        val rawId = insertRawContact() ?: return null
        writeNewContact(rawId, contact)
        return contactIdOf(rawId)
    }

    /**
     * Every data row of the contact is replaced by the form's values.
     */
    fun updateContact(id: Long, contact: NewContact) {
        // rawContactIdOf picks the contact's first raw contact; an id with none leaves the contact
        // untouched.
        val rawId = rawContactIdOf(id) ?: return
        // All Data rows of that raw contact are deleted first, so fields left blank in the form
        // end up removed.
        resolver.delete(Data.CONTENT_URI, "${Data.RAW_CONTACT_ID} = ?", arrayOf(rawId.toString()))
        writeNewContact(rawId, contact)
    }

    /**
     * A contact with the same phone number, else the same email, else the same display name.
     */
    fun findMatchingContact(contact: ParsedContact): Contact? {
        // Numbers compare by digits only: "+1 (555) 010" becomes "1555010". Numbers with no digits
        // are dropped so they cannot match an empty stored number.
        val numbers = contact.phones.map { digits(it.number) }.filter { it.isNotEmpty() }
        // Phones are checked first, then emails compared in lower case, then an exact display
        // name; within each, the first stored row that matches wins.
        findByData(Phone.CONTENT_ITEM_TYPE) { digits(it) in numbers }?.let { return it }
        val addresses = contact.emails.map { it.address.lowercase() }
        findByData(Email.CONTENT_ITEM_TYPE) { it.lowercase() in addresses }?.let { return it }
        return queryContacts("${Contacts.DISPLAY_NAME_PRIMARY} = ?", arrayOf(contact.displayName), null).firstOrNull()
    }

    fun saveFromParsedContact(contact: ParsedContact): Long? {
        val rawId = insertRawContact() ?: return null
        // Display, first and last names are taken from the card as they are.
        insertName(rawId, contact.displayName, contact.firstName, contact.lastName)
        // VCF TYPE strings go through phoneType and emailType; an unknown or missing type becomes
        // TYPE_OTHER.
        contact.phones.forEach { insertPhone(rawId, it.number, phoneType(it.type)) }
        contact.emails.forEach { insertEmail(rawId, it.address, emailType(it.type)) }
        contact.addresses.forEach { insertAddress(rawId, it) }
        // One organization row holds both company and title; it is added only when either is
        // present.
        if (contact.organization != null || contact.title != null) {
            insertData(rawId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to contact.organization, Organization.TITLE to contact.title)
        }
        contact.birthday?.let { insertBirthday(rawId, it) }
        contact.websites.forEach { insertWebsite(rawId, it) }
        contact.photo?.let { insertData(rawId, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to it) }
        // Returns the contact id the raw contact ended up in, or null.
        return contactIdOf(rawId)
    }

    /**
     * One ContactUpdate per field whose scanned values the contact lacks.
     */
    fun computeStructuredUpdates(contactId: Long, scanned: ParsedContact): List<ContactUpdate> {
        // A contact that cannot be read gives no updates.
        val detail = getContactDetail(contactId) ?: return emptyList()
        val updates = mutableListOf<ContactUpdate>()
        fun multi(fieldName: String, fieldKey: String, existing: List<String>, scannedValues: List<String>, same: (String, String) -> Boolean) {
            // Keeps scanned values with no existing value equal under same, then drops exact
            // duplicates: existing ["555 0100"] and scanned ["5550100", "555 0199"] leave ["555
            // 0199"].
            val newValues = scannedValues.filter { value -> existing.none { same(it, value) } }.distinct()
            if (newValues.isEmpty()) return
            // The scenario counts existing values: none is newData, one is multiSingle, two or
            // more multiMany; the example above is multiSingle.
            val scenario = when (existing.size) {
                0 -> UpdateScenario.newData
                1 -> UpdateScenario.multiSingle
                else -> UpdateScenario.multiMany
            }
            // Each update starts with its scenario's default resolution, which the review dialog
            // can change.
            updates += ContactUpdate(fieldName, fieldKey, scenario, existing, newValues, ContactUpdate.defaultResolution(scenario))
        }
        fun single(fieldName: String, fieldKey: String, existing: String?, scannedValue: String?) {
            // A blank scanned value, or one exactly equal to the stored value, gives no update.
            if (scannedValue.isNullOrBlank() || scannedValue == existing) return
            val scenario = if (existing.isNullOrBlank()) UpdateScenario.newData else UpdateScenario.singleValue
            // existingValues is empty when the stored value is null or blank, and holds that value
            // otherwise.
            updates += ContactUpdate(fieldName, fieldKey, scenario, listOfNotNull(existing?.ifBlank { null }), listOf(scannedValue), ContactUpdate.defaultResolution(scenario))
        }
        // Only these seven fields are compared; names and notes never become updates.
        multi("Phone", "phones", detail.phoneNumbers.map { it.value }, scanned.phones.map { it.number }) { a, b -> digits(a) == digits(b) }
        multi("Email", "emails", detail.emails.map { it.value }, scanned.emails.map { it.address }) { a, b -> a.equals(b, ignoreCase = true) }
        multi("Address", "addresses", detail.addresses.map { it.value }, scanned.addresses) { a, b -> a.equals(b, ignoreCase = true) }
        multi("Website", "websites", detail.websites, scanned.websites) { a, b -> a.equals(b, ignoreCase = true) }
        single("Company", "organization", detail.organization, scanned.organization)
        single("Job title", "title", detail.jobTitle, scanned.title)
        single("Birthday", "birthday", detail.birthday, scanned.birthday)
        return updates
    }

    /**
     * add, keepBoth and keepAll add the new values; replace and replaceAll put them in place of
     * the existing ones; decline changes nothing.
     */
    fun applySelectedUpdates(contactId: Long, updates: List<ContactUpdate>, scanned: ParsedContact) {
        // Nothing is written when the contact has no raw contact.
        val rawId = rawContactIdOf(contactId) ?: return
        for (update in updates) {
            if (update.resolution == UpdateResolution.decline) continue
            // For replace and replaceAll, clear deletes every row of the field's MIME type on the
            // raw contact before the new values are inserted; other resolutions only insert.
            val replacing = update.resolution == UpdateResolution.replace || update.resolution == UpdateResolution.replaceAll
            fun clear(mimeType: String) {
                if (replacing) resolver.delete(
                    Data.CONTENT_URI, "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(rawId.toString(), mimeType)
                )
            }
            // Used by the single-valued fields; computeStructuredUpdates never creates an update
            // without at least one new value.
            val value = update.newValues.first()
            // An update whose fieldKey is not listed here changes nothing.
            when (update.fieldKey) {
                "phones" -> {
                    clear(Phone.CONTENT_ITEM_TYPE)
                    // The type comes from the scanned phone whose number is exactly equal; with
                    // none, phoneType(null) gives TYPE_OTHER.
                    update.newValues.forEach { n -> insertPhone(rawId, n, phoneType(scanned.phones.firstOrNull { it.number == n }?.type)) }
                }
                "emails" -> {
                    clear(Email.CONTENT_ITEM_TYPE)
                    update.newValues.forEach { a -> insertEmail(rawId, a, emailType(scanned.emails.firstOrNull { it.address == a }?.type)) }
                }
                "addresses" -> { clear(StructuredPostal.CONTENT_ITEM_TYPE); update.newValues.forEach { insertAddress(rawId, it) } }
                "websites" -> { clear(Website.CONTENT_ITEM_TYPE); update.newValues.forEach { insertWebsite(rawId, it) } }
                // Single-valued fields hold one value, so adding and replacing both set it.
                "organization" -> setData(rawId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, value)
                "title" -> setData(rawId, Organization.CONTENT_ITEM_TYPE, Organization.TITLE, value)
                "birthday" -> setData(rawId, Event.CONTENT_ITEM_TYPE, Event.START_DATE, value, Event.TYPE to Event.TYPE_BIRTHDAY)
            }
        }
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private fun queryContacts(selection: String?, args: Array<String>?, sortOrder: String?): List<Contact> {
        // Lookup key and display name fall back to "", while the alternative name and photo URI
        // may stay null.
        val contacts = mutableListOf<Contact>()
        resolver.query(Contacts.CONTENT_URI, contactColumns, selection, args, sortOrder)?.use { c ->
            while (c.moveToNext()) {
                contacts += Contact(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getString(3), c.getString(4))
            }
        }
        return contacts
    }

    private fun queryContactsById(ids: Collection<Long>): List<Contact> {
        // An empty id set returns at once without a query.
        if (ids.isEmpty()) return emptyList()
        // One placeholder per id: ids 3 and 7 give "_id IN (?,?)" with the arguments "3" and "7".
        return queryContacts(
            "${Contacts._ID} IN (${ids.joinToString(",") { "?" }})", ids.map { it.toString() }.toTypedArray(),
            "${Contacts.DISPLAY_NAME_PRIMARY} COLLATE NOCASE ASC"
        )
    }

    private fun findByData(mimeType: String, matches: (String) -> Boolean): Contact? {
        // Walks the MIME type's rows in _ID order and stops at the first whose DATA1 matches; the
        // sequence is consumed inside use, before the cursor closes.
        val id = resolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.DATA1), "${Data.MIMETYPE} = ?", arrayOf(mimeType), "${Data._ID} ASC")?.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to (c.getString(1) ?: "") else null }
                .firstOrNull { matches(it.second) }?.first
        } ?: return null
        // The matching row's contact is then read back as a Contact.
        return queryContactsById(listOf(id)).firstOrNull()
    }

    private fun digits(number: String) = number.filter { it.isDigit() }

    private fun insertRawContact(): Long? {
        // Null account type and name make a raw contact that belongs to no account.
        val values = ContentValues().apply { putNull(RawContacts.ACCOUNT_TYPE); putNull(RawContacts.ACCOUNT_NAME) }
        return resolver.insert(RawContacts.CONTENT_URI, values)?.let { ContentUris.parseId(it) }
    }

    /**
     * With several raw contacts the first returned row is used; null when there is none.
     */
    private fun rawContactIdOf(contactId: Long): Long? =
        resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.CONTACT_ID} = ?", arrayOf(contactId.toString()), null)
            ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }

    /**
     * The raw contact's CONTACT_ID, the contact it was joined into; null when no row is found.
     */
    private fun contactIdOf(rawId: Long): Long? =
        resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID), "${RawContacts._ID} = ?", arrayOf(rawId.toString()), null)
            ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }

    private fun writeNewContact(rawId: Long, contact: NewContact) {
        // First "" and last "Lee" give the display name "Lee" after trim.
        insertName(rawId, "${contact.firstName} ${contact.lastName}".trim(), contact.firstName, contact.lastName)
        // Phones and emails are inserted as given with their ContactsContract types; this method
        // drops no blank entries from those lists.
        contact.phones.forEach { (number, type) -> insertPhone(rawId, number, type) }
        contact.emails.forEach { (address, type) -> insertEmail(rawId, address, type) }
        // Blank optional fields are skipped; a blank company or title inside the organization row
        // is stored as null.
        if (contact.organization.isNotBlank() || contact.jobTitle.isNotBlank()) {
            insertData(rawId, Organization.CONTENT_ITEM_TYPE,
                Organization.COMPANY to contact.organization.ifBlank { null }, Organization.TITLE to contact.jobTitle.ifBlank { null })
        }
        if (contact.address.isNotBlank()) insertAddress(rawId, contact.address)
        if (contact.birthday.isNotBlank()) insertBirthday(rawId, contact.birthday)
        if (contact.website.isNotBlank()) insertWebsite(rawId, contact.website)
        if (contact.notes.isNotBlank()) insertData(rawId, Note.CONTENT_ITEM_TYPE, Note.NOTE to contact.notes)
        contact.contactPhotoBytes?.let { insertData(rawId, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to it) }
    }

    private fun insertName(rawId: Long, displayName: String, firstName: String, lastName: String) =
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME to displayName,
            StructuredName.GIVEN_NAME to firstName, StructuredName.FAMILY_NAME to lastName)

    private fun insertPhone(rawId: Long, number: String, type: Int) =
        insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to number, Phone.TYPE to type)

    private fun insertEmail(rawId: Long, address: String, type: Int) =
        insertData(rawId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS to address, Email.TYPE to type)

    /**
     * Addresses are stored as one formatted string of the home type, and websites below with the
     * other type.
     */
    private fun insertAddress(rawId: Long, address: String) =
        insertData(rawId, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS to address, StructuredPostal.TYPE to StructuredPostal.TYPE_HOME)

    private fun insertBirthday(rawId: Long, date: String) =
        insertData(rawId, Event.CONTENT_ITEM_TYPE, Event.START_DATE to date, Event.TYPE to Event.TYPE_BIRTHDAY)

    private fun insertWebsite(rawId: Long, url: String) =
        insertData(rawId, Website.CONTENT_ITEM_TYPE, Website.URL to url, Website.TYPE to Website.TYPE_OTHER)

    /**
     * Adds one Data row for the raw contact: Int and ByteArray values keep their type, null
     * becomes SQL NULL, and anything else is stored as its toString text. The insert's result is
     * not checked.
     */
    private fun insertData(rawId: Long, mimeType: String, vararg columns: Pair<String, Any?>) {
        val values = ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawId)
            put(Data.MIMETYPE, mimeType)
            columns.forEach { (column, value) ->
                when (value) {
                    null -> putNull(column)
                    is Int -> put(column, value)
                    is ByteArray -> put(column, value)
                    else -> put(column, value.toString())
                }
            }
        }
        resolver.insert(Data.CONTENT_URI, values)
    }

    /**
     * Sets [column] on the contact's row of [mimeType], adding the row when there is none.
     */
    private fun setData(rawId: Long, mimeType: String, column: String, value: String, vararg extra: Pair<String, Any?>) {
        // Updates the column on every row of the MIME type on that raw contact; only when none
        // matched is a new row inserted, and only then are the extra columns, such as a birthday's
        // type, written.
        val updated = resolver.update(
            Data.CONTENT_URI, ContentValues().apply { put(column, value) },
            "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?", arrayOf(rawId.toString(), mimeType)
        )
        // Setting a title when an organization row exists sets TITLE on that row; with no such row
        // a new one holds only the title.
        if (updated == 0) insertData(rawId, mimeType, column to value, *extra)
    }

    /** Reverse of VCFUtils' TYPE mapping. */
    private fun phoneType(vcfType: String?): Int = when (vcfType) {
        "HOME" -> Phone.TYPE_HOME
        "CELL", "MOBILE" -> Phone.TYPE_MOBILE
        "WORK" -> Phone.TYPE_WORK
        "WORK,FAX", "FAX,WORK" -> Phone.TYPE_FAX_WORK
        "HOME,FAX", "FAX,HOME", "FAX" -> Phone.TYPE_FAX_HOME
        "PAGER" -> Phone.TYPE_PAGER
        else -> Phone.TYPE_OTHER
    }

    /**
     * Exact, case-sensitive match: "WORK" gives TYPE_WORK, while "work", a list such as
     * "WORK,PREF" or null give TYPE_OTHER.
     */
    private fun emailType(vcfType: String?): Int = when (vcfType) {
        "HOME" -> Email.TYPE_HOME
        "WORK" -> Email.TYPE_WORK
        "CELL", "MOBILE" -> Email.TYPE_MOBILE
        else -> Email.TYPE_OTHER
    }
}
