/*
 * Keeps two user preferences in a private SharedPreferences file. Each property reads the file on
 * every access and writes with apply(), so a later read sees the new value at once.
 */
package org.renlero.app.data

import android.content.Context
import android.content.SharedPreferences

class AppSettings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "contact_man_prefs", Context.MODE_PRIVATE
    )
    
    /**
     * A value of -1 means no contact has been chosen.
     */
    var myCardContactId: Long
        get() = prefs.getLong("my_card_contact_id", -1L)
        set(value) = prefs.edit().putLong("my_card_contact_id", value).apply()
    
    var sortByLastName: Boolean
        get() = prefs.getBoolean("sort_by_last_name", false)
        set(value) = prefs.edit().putBoolean("sort_by_last_name", value).apply()
}
