/*
 * Keeps the contact list screen's state in three StateFlows that the UI observes, filled by
 * repository reads run on the IO dispatcher. Both loadContacts and search pick between the full
 * list, ordered by the sort-by-last-name setting, and a text search, depending on whether the
 * query is blank.
 */
package org.renlero.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.renlero.app.data.AppSettings
import org.renlero.app.data.Contact
import org.renlero.app.data.ContactRepository

class ContactListViewModel(application: Application) : AndroidViewModel(application) {
	private val repository = ContactRepository(application)
	private val settings = AppSettings(application)
	private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
	val contacts: StateFlow<List<Contact>> = _contacts
	private val _searchQuery = MutableStateFlow("")
	val searchQuery: StateFlow<String> = _searchQuery
	/**
	 * Starts true so the screen shows loading until the first loadContacts run finishes; search
	 * never changes it.
	 */
	private val _isLoading = MutableStateFlow(true)
	val isLoading: StateFlow<Boolean> = _isLoading

	fun loadContacts() {
		viewModelScope.launch(Dispatchers.IO) {
			_isLoading.value = true
			// Reads the stored query instead of taking one, so a reload after a search keeps the
			// filter; a whitespace-only query counts as blank.
			_contacts.value = if (_searchQuery.value.isBlank()) {
				repository.getAllContacts(settings.sortByLastName)
			} else {
				repository.searchContacts(_searchQuery.value)
			}
			_isLoading.value = false
		}
	}

	fun search(query: String) {
		_searchQuery.value = query
		// Earlier searches are not cancelled, but a result for a query that has since changed is
		// dropped; isLoading is untouched here.
		viewModelScope.launch(Dispatchers.IO) {
			val results = if (query.isBlank()) {
				repository.getAllContacts(settings.sortByLastName)
			} else {
				repository.searchContacts(query)
			}
			if (_searchQuery.value == query) _contacts.value = results
		}
	}
}
