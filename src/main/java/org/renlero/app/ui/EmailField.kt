/*
 * Email address with a ContactsContract type, defaulting to empty and TYPE_HOME.
 */
package org.renlero.app.ui

import android.provider.ContactsContract.CommonDataKinds.Email

data class EmailField(val address: String = "", val type: Int = Email.TYPE_HOME)
