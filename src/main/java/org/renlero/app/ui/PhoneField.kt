/*
 * Phone number with a ContactsContract type, defaulting to empty and TYPE_MOBILE.
 */
package org.renlero.app.ui

import android.provider.ContactsContract.CommonDataKinds.Phone

data class PhoneField(val number: String = "", val type: Int = Phone.TYPE_MOBILE)
