package org.renlero.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.renlero.app.data.AppSettings
import org.renlero.app.data.ParsedContact
import org.renlero.app.ui.ContactListViewModel

private val runtimePermissions = arrayOf(
    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA
)

/** The app's root: the contact list. */
@Composable
fun RenleRoApp(incomingVcfContacts: List<ParsedContact>?, incomingDeepLinkVcf: String?) {
    val context = LocalContext.current
    val viewModel: ContactListViewModel = viewModel()
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.loadContacts()
    }
    LaunchedEffect(Unit) {
        // The first load waits for the permissions that are not granted yet.
        val missing = runtimePermissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) viewModel.loadContacts() else permissionLauncher.launch(missing.toTypedArray())
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding()) {
            ContactListScreen(viewModel)
        }
    }
}

@Composable
private fun ContactListScreen(viewModel: ContactListViewModel) {
    val context = LocalContext.current
    val settings = remember { AppSettings(context) }
    val contacts by viewModel.contacts.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    var sortByLastName by remember { mutableStateOf(settings.sortByLastName) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(context.getString(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(query, { viewModel.search(it) }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sort by last name", Modifier.weight(1f))
            Switch(sortByLastName, {
                sortByLastName = it
                settings.sortByLastName = it
                viewModel.loadContacts()
            })
        }
        if (isLoading) CircularProgressIndicator()
        LazyColumn {
            items(contacts, key = { it.id }) { contact ->
                Text(contact.displayName, Modifier.fillMaxWidth().clickable { }.padding(vertical = 12.dp))
            }
        }
    }
}
