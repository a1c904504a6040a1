// Stand-in for the phone's contacts database (the system Contacts provider, authority
// com.android.contacts), which Robolectric does not have. A small ContentProvider over an in-memory
// SQLite database that answers only the URIs and columns ContactRepository, PhotoUtils and
// ContactsContract.Contacts.openContactPhotoInputStream use; one contact per raw contact.
// Registered by the host's part (Host.setUp, in test setup and the start), never by the app.
package org.renlero.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.io.File
import java.io.FileNotFoundException

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS)
        addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT)
        addURI(ContactsContract.AUTHORITY, "contacts/#/display_photo", DISPLAY_PHOTO)
        addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS)
        addURI(ContactsContract.AUTHORITY, "data", DATA)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " +
            (1..14).joinToString("") { "data$it, " } + "data15 BLOB)")
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id FROM data JOIN raw_contacts r ON r._id = raw_contact_id")
        // display_name comes from the structured name row; display_name_alt is "Last, First".
        db.execSQL("""CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, CAST(r.contact_id AS TEXT) AS lookup,
            n.data1 AS display_name,
            CASE WHEN n.data2 <> '' AND n.data3 <> '' THEN n.data3 || ', ' || n.data2 ELSE n.data1 END AS display_name_alt,
            CASE WHEN EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '${Photo.CONTENT_ITEM_TYPE}')
                THEN '${ContactsContract.Contacts.CONTENT_URI}/' || r.contact_id || '/display_photo' END AS photo_uri
            FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}'""")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        when (matcher.match(uri)) {
            CONTACTS -> db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder)
            CONTACT -> db.query("view_contacts", projection, "_id = ?", arrayOf(uri.pathSegments[1]), null, null, sortOrder)
            RAW_CONTACTS -> db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder)
            DATA -> db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri = when (matcher.match(uri)) {
        RAW_CONTACTS -> {
            val id = db.insertOrThrow("raw_contacts", "account_type", values)
            // Each raw contact becomes its own contact with the same id, and the view_contacts
            // lookup key is that id as text. The system provider instead aggregates raw contacts
            // and issues opaque lookup keys.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf(id))
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
        }
        DATA -> {
            // As in the system provider, a name given only as a display name is split into given and family name.
            if (values?.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE &&
                values.getAsString("data2").isNullOrEmpty() && values.getAsString("data3").isNullOrEmpty()) {
                // Splits only at the first space, so "Ada Lovelace King" gives given "Ada" and
                // family "Lovelace King". The system provider's name splitter also recognizes
                // middle names, prefixes and suffixes.
                values.getAsString("data1")?.split(" ", limit = 2)?.let { values.put("data2", it[0]); values.put("data3", it.getOrElse(1) { "" }) }
            }
            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values))
        }
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        when (matcher.match(uri)) {
            DATA -> db.update("data", values, selection, selectionArgs)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = when (matcher.match(uri)) {
        CONTACT -> {
            val id = arrayOf(uri.pathSegments[1])
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id)
            db.delete("raw_contacts", "contact_id = ?", id)
        }
        DATA -> db.delete("data", selection, selectionArgs)
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /** The contact's photo, as the system provider serves contacts/#/display_photo. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (matcher.match(uri) != DISPLAY_PHOTO) throw FileNotFoundException(uri.toString())
        val photo = db.rawQuery(
            "SELECT data15 FROM view_data WHERE contact_id = ? AND mimetype = ?", arrayOf(uri.pathSegments[1], Photo.CONTENT_ITEM_TYPE)
        ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: throw FileNotFoundException(uri.toString())
        val file = File.createTempFile("photo", ".jpg", context!!.cacheDir).apply { writeBytes(photo) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Always null here, while the system provider returns the MIME type of its contact and data
     * URIs.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        const val CONTACTS = 1
        const val CONTACT = 2
        const val DISPLAY_PHOTO = 3
        const val RAW_CONTACTS = 4
        const val DATA = 5
    }
}
