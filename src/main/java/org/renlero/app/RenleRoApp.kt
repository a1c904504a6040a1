/*
 * Builds the app's whole Compose interface: one Screen value picks the contact list, a contact's
 * details, the edit form or an import preview, and each screen's callbacks move to another by
 * assigning that value. A scanned QR text goes through handleScan, which decodes the card and
 * either starts a BLE fetch, shown by BleScanScreen in place of every screen until cleared, or
 * passes the card to handleCard, which lets ScannerDeferredAction pick the form or the detail
 * review. The repository, settings and BLE managers are made once in RenleRoApp and shared by all
 * screens, and the first contact load waits until missing permissions have been asked for.
 */
package org.renlero.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.renlero.app.data.AppSettings
import org.renlero.app.data.BLECentralManager
import org.renlero.app.data.BLEPeripheralManager
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository
import org.renlero.app.data.ContactUpdate
import org.renlero.app.data.ParsedContact
import org.renlero.app.data.PhotoUtils
import org.renlero.app.data.VCFUtils
import org.renlero.app.ui.BleDisposableEffect
import org.renlero.app.ui.BleScanDisposableEffect
import org.renlero.app.ui.ContactListViewModel
import org.renlero.app.ui.EmailField
import org.renlero.app.ui.PhoneField
import org.renlero.app.ui.ScannerDeferredAction
import org.renlero.app.ui.confirmContactUpdates
import org.renlero.app.ui.deleteContact
import org.renlero.app.ui.deleteContactById
import org.renlero.app.ui.deleteContactOnCancel
import org.renlero.app.ui.loadExistingContact
import org.renlero.app.ui.reviewPendingUpdates
import org.renlero.app.ui.saveContact
import org.renlero.app.ui.startBleSession

/**
 * Checked when RenleRoApp first runs; every permission not yet granted is asked for in a single
 * request, and the contact list loads after that request returns, whether or not it was granted.
 */
private val runtimePermissions = arrayOf(
    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA
)

/**
 * The screen RenleRoApp shows; because key(screen) compares values, a Detail or Form with a
 * different id or pending card counts as a new screen and gets fresh remembered state, while
 * assigning an equal value keeps the old state.
 */
private sealed interface Screen {
    data object List : Screen
    // pendingScanned is a scanned card still to be compared with the stored contact; opening a
    // contact from the list or from another detail leaves it null.
    data class Detail(val id: Long, val pendingScanned: ParsedContact? = null) : Screen
    /** The contact form; a contact made by a scan is deleted again on Cancel. */
    data class Form(val id: Long? = null, val deleteOnCancel: Boolean = false) : Screen
    // Holds every card parsed from an opened file; the whole list is saved when Import is pressed.
    data class Import(val contacts: kotlin.collections.List<ParsedContact>) : Screen
}

/** A scanned share link whose full card is fetched over BLE. */
private data class BleScan(val card: ParsedContact, val sessionId: String, val sendMyCard: Boolean)

/** The app's root: the contact list and the screens opened from it. */
@Composable
fun RenleRoApp(incomingVcfContacts: List<ParsedContact>?, incomingDeepLinkVcf: String?) {
    /**
     * The helpers below are wrapped in remember, so one instance of each lives as long as
     * RenleRoApp stays composed and is handed to every screen.
     */
    val context = LocalContext.current
    val viewModel: ContactListViewModel = viewModel()
    val repository = remember { ContactRepository(context) }
    val settings = remember { AppSettings(context) }
    val blePeripheral = remember { BLEPeripheralManager(context) }
    val bleCentral = remember { BLECentralManager(context) }
    /**
     * Posts work to the main thread's queue; handleCard uses it so the deferred action runs after
     * the current callback has returned.
     */
    val handler = remember { Handler(Looper.getMainLooper()) }
    // A file opened later, while the app runs, shows its own import screen.
    var screen by remember(incomingVcfContacts) { mutableStateOf<Screen>(incomingVcfContacts?.let { Screen.Import(it) } ?: Screen.List) }
    /**
     * While non-null, the BLE fetch screen replaces every other screen; handleCard passes
     * ScannerDeferredAction a callback that sets it back to null.
     */
    var bleScan by remember { mutableStateOf<BleScan?>(null) }
    /**
     * Shown in the error colour above whichever screen is open; each new scan clears it first.
     */
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /**
     * Reloads as well as switching, so saves, deletes and imports made on other screens show up in
     * the list.
     */
    fun showList() {
        screen = Screen.List
        viewModel.loadContacts()
    }
    // A new card opens in the form; a known one opens with the card pending review.
    fun handleCard(card: ParsedContact) {
        // The result pair is the contact id and a card still to review; a null card opens the form
        // with deleteOnCancel set, any other card opens the detail screen with that card pending.
        val onResult = { (id, pending): Pair<Long, ParsedContact?> ->
            screen = if (pending == null) Screen.Form(id, deleteOnCancel = true) else Screen.Detail(id, pending)
        }
        val action = ScannerDeferredAction(handler, null, onResult, repository, card, { bleScan = null })
        // Posting instead of calling action() directly keeps the work out of the scanner or
        // launcher callback that called handleCard.
        handler.post { action() }
    }
    fun handleScan(text: String) {
        // Either step can give null: text that is not such a URL, or a URL whose payload does not
        // parse as a vCard, both end with card == null.
        val card = VCFUtils.decodeRenleRoUrl(text)?.let { VCFUtils.parseVCard(it) }
        val sessionId = VCFUtils.extractBleSessionId(text)
        message = null
        // Order matters: a missing card is reported even when the text has a session id; with a
        // card and a session id the full card is fetched over BLE, keeping the QR's card as
        // fallback; otherwise the QR's card is used directly.
        when {
            card == null -> message = "No contact card in this code"
            sessionId != null -> bleScan = BleScan(card, sessionId, VCFUtils.extractMyCardFlag(text))
            else -> handleCard(card)
        }
    }

    /**
     * The grant results are not read; loading runs once the permission dialog closes, whatever the
     * user chose.
     */
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.loadContacts()
    }
    /**
     * A cancelled scan returns null contents, so nothing changes.
     */
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { handleScan(it) } }
    /**
     * Keyed on Unit, so this runs once when RenleRoApp enters composition, not on each
     * recomposition.
     */
    LaunchedEffect(Unit) {
        // The first load waits for the permissions that are not granted yet.
        val missing = runtimePermissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) viewModel.loadContacts() else permissionLauncher.launch(missing.toTypedArray())
    }
    // Also for a link opened later, while the app runs.
    LaunchedEffect(incomingDeepLinkVcf) {
        // A null link means none was opened; a new non-null value restarts this effect and handles
        // the new link.
        if (incomingDeepLinkVcf != null) {
            // A link that fails to parse only sets the message and leaves the current screen as it
            // is.
            VCFUtils.parseVCard(incomingDeepLinkVcf)?.let { handleCard(it) } ?: run { message = "No contact card in this link" }
        }
    }
    /**
     * Back is intercepted only away from the list, and always returns to the list, not to an
     * earlier detail screen.
     */
    BackHandler(screen != Screen.List) { showList() }

    Surface(Modifier.fillMaxSize()) {
        // safeDrawingPadding keeps the content clear of the system bars and cutouts before the
        // fixed 16 dp margin is added.
        Column(Modifier.safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Copied into a local val so the null check smart-casts; the delegated property cannot
            // be smart-cast.
            val scan = bleScan
            if (scan != null) {
                BleScanScreen(scan, bleCentral, repository, settings, context) { handleCard(it) }
                // Leaves the Column early, so the screen switch below is not composed during a BLE
                // fetch; the current screen's remembered state is dropped and starts fresh when it
                // comes back.
                return@Column
            }
            // Each screen starts with fresh state, also when one detail opens another.
            key(screen) { when (val current = screen) {
                Screen.List -> ContactListScreen(
                    viewModel, settings,
                    onOpen = { screen = Screen.Detail(it) },
                    onNew = { screen = Screen.Form() },
                    onScan = { scanLauncher.launch(ScanOptions().setPrompt("Scan a contact card")) },
                    onDelete = { id ->
                        scope.launch {
                            // The delete runs on the IO dispatcher; true reloads the list, false
                            // leaves it and shows the message.
                            if (withContext(Dispatchers.IO) { deleteContactById(repository, id) }) viewModel.loadContacts()
                            else message = "The contact could not be deleted"
                        }
                    }
                )
                is Screen.Detail -> ContactDetailScreen(
                    current.id, current.pendingScanned, repository, settings, blePeripheral,
                    onBack = { showList() }, onEdit = { screen = Screen.Form(current.id) },
                    onOpen = { screen = Screen.Detail(it) }
                )
                is Screen.Form -> ContactFormScreen(
                    current.id, repository,
                    onSave = { if (current.id != null) screen = Screen.Detail(current.id) else showList() },
                    onCancel = {
                        if (current.deleteOnCancel) scope.launch { deleteContactOnCancel(repository, current.id) { showList() } }
                        else if (current.id != null) screen = Screen.Detail(current.id) else showList()
                    }
                )
                is Screen.Import -> ImportScreen(current.contacts, onCancel = { showList() }) {
                    // Each card is saved in turn on the IO dispatcher; the list opens only after
                    // the last save, and the ids saveFromParsedContact returns are not checked.
                    scope.launch {
                        withContext(Dispatchers.IO) { current.contacts.forEach { repository.saveFromParsedContact(it) } }
                        showList()
                    }
                }
            } }
        }
    }
}

@Composable
private fun ContactListScreen(
    viewModel: ContactListViewModel, settings: AppSettings, onOpen: (Long) -> Unit, onNew: () -> Unit,
    onScan: () -> Unit, onDelete: (Long) -> Unit
) {
    val context = LocalContext.current
    val contacts by viewModel.contacts.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Starts from the stored setting; a change writes both this local state, which drives the
    // Switch, and the setting, and only then calls loadContacts.
    var sortByLastName by remember { mutableStateOf(settings.sortByLastName) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(context.getString(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        TextButton(onScan) { Text("Scan") }
        Button(onNew) { Text("+") }
    }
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
        // Keying rows by contact id keeps each row's identity when a reload or search changes the
        // list.
        items(contacts, key = { it.id }) { contact ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(contact.displayName, Modifier.weight(1f).clickable { onOpen(contact.id) }.padding(vertical = 12.dp))
                // Deletes straight through onDelete with no confirmation, unlike the detail
                // screen, which asks first.
                TextButton({ onDelete(contact.id) }) { Text("Delete") }
            }
        }
    }
}

/**
 * Shows one contact and, when a scanned card is pending, a dialog to merge its differing fields.
 * The MutableState holders are passed to reviewPendingUpdates and confirmContactUpdates, which
 * fill or change them, and reading them here recomposes the screen. Because RenleRoApp keys each
 * screen, all of this state starts fresh for each contact id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactDetailScreen(
    contactId: Long, pendingScanned: ParsedContact?, repository: ContactRepository, settings: AppSettings,
    blePeripheral: BLEPeripheralManager, onBack: () -> Unit, onEdit: () -> Unit, onOpen: (Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detailState = remember { mutableStateOf<ContactDetail?>(null) }
    val pendingUpdatesState = remember { mutableStateOf(emptyList<ContactUpdate>()) }
    val showUpdateReviewState = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Starts from the scanned card handed in and is cleared once the review is confirmed, so the
    // same card is not offered again while this screen stays open.
    var pending by remember { mutableStateOf(pendingScanned) }
    var showShare by remember { mutableStateOf(false) }
    // Compared against the stored id when the screen opens; the button below updates both the
    // setting and this flag.
    var isMyCard by remember { mutableStateOf(settings.myCardContactId == contactId) }
    // Loads the contact and, given a pending card, the list of differing fields; the review dialog
    // opens only when that list is not empty.
    LaunchedEffect(contactId) {
        reviewPendingUpdates(repository, contactId, pending, detailState, pendingUpdatesState)
        showUpdateReviewState.value = pendingUpdatesState.value.isNotEmpty()
    }
    Row {
        TextButton(onBack) { Text("Back") }
        TextButton(onEdit) { Text("Edit") }
        TextButton({ showShare = true }) { Text("Share") }
        TextButton({ showDeleteDialog.value = true }) { Text("Delete") }
    }
    // Until the contact is loaded, or when it is not found, only the button row is drawn; the
    // delete, review and share dialogs below wait as well.
    val detail = detailState.value ?: return
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ContactPhoto(detail.photoUri, context)
        Text(detail.displayName, style = MaterialTheme.typography.headlineSmall)
        detail.phoneNumbers.forEach { Text("${it.label}: ${it.value}") }
        detail.emails.forEach { Text("${it.label}: ${it.value}") }
        detail.addresses.forEach { Text("Address: ${it.value}") }
        detail.organization?.let { Text("Company: $it") }
        detail.jobTitle?.let { Text("Job title: $it") }
        detail.birthday?.let { Text("Birthday: $it") }
        detail.websites.forEach { Text("Website: $it") }
        detail.notes?.let { Text("Notes: $it") }
        if (isMyCard) Text("This is my card")
        else TextButton({ settings.myCardContactId = contactId; isMyCard = true }) { Text("Set as my card") }
    }
    if (showDeleteDialog.value) {
        // Confirm hands onBack and the dialog state to deleteContact, which runs in this screen's
        // coroutine scope.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Delete ${detail.displayName}?") },
            confirmButton = { TextButton({ scope.launch { deleteContact(onBack, repository, contactId, showDeleteDialog) } }) { Text("Confirm") } },
            dismissButton = { TextButton({ showDeleteDialog.value = false }) { Text("Cancel") } }
        )
    }
    if (showUpdateReviewState.value) {
        val updates = pendingUpdatesState.value
        // One chosen resolution per update, at the same index, seeded from each update's default;
        // keyed on updates so a new list resets the choices.
        val chosen = remember(updates) { mutableStateListOf(*updates.map { it.resolution }.toTypedArray()) }
        // Dismissing applies nothing: the pending card is left out.
        fun confirm(scanned: ParsedContact?) = scope.launch {
            // Builds the updates to apply by copying each one with the resolution picked at its
            // index.
            confirmContactUpdates(repository, contactId, updates.mapIndexed { i, u -> u.copy(resolution = chosen[i]) },
                scanned, detailState, pendingUpdatesState, showUpdateReviewState)
            // Runs after confirmContactUpdates in the same coroutine, so pending is cleared only
            // once that call returns.
            pending = null
        }
        AlertDialog(
            onDismissRequest = { confirm(null) },
            title = { Text("Updates from the scanned card") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    updates.forEachIndexed { i, update ->
                        Text("${update.fieldName}: ${update.existingValues.joinToString()} → ${update.newValues.joinToString()}")
                        Row {
                            // Offers only the resolutions allowed for the update's scenario; the
                            // chip equal to chosen[i] is drawn as selected.
                            ContactUpdate.availableResolutions(update.scenario).forEach { resolution ->
                                FilterChip(chosen[i] == resolution, { chosen[i] = resolution }, { Text(resolution.name) })
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton({ confirm(pending) }) { Text("Apply") } },
            dismissButton = { TextButton({ confirm(null) }) { Text("Dismiss") } }
        )
    }
    if (showShare) {
        ModalBottomSheet(onDismissRequest = { showShare = false }) {
            // Picking the connected contact closes the sheet and then opens that contact's detail
            // screen.
            ShareSheet(contactId, repository, settings, blePeripheral, context) { showShare = false; onOpen(it) }
        }
    }
}

/**
 * Loads a contact photo from its content URI off the main thread and draws it at 96 dp. Keying
 * remember on photoUri resets the bitmap to null when the URI changes, so an old photo is not
 * shown for a new one; a null URI, a null stream or data BitmapFactory cannot decode leaves
 * nothing drawn.
 */
@Composable
private fun ContactPhoto(photoUri: String?, context: Context) {
    var photo by remember(photoUri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(photoUri) {
        photo = photoUri?.let { uri ->
            withContext(Dispatchers.IO) { context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) } }
        }
    }
    photo?.let { Image(it.asImageBitmap(), "Photo", Modifier.size(96.dp)) }
}

/** The share link as a QR code while the BLE peripheral serves the full card. */
@Composable
private fun ShareSheet(
    contactId: Long, repository: ContactRepository, settings: AppSettings, blePeripheral: BLEPeripheralManager,
    context: Context, onOpen: (Long) -> Unit
) {
    // These holders are filled by startBleSession: the contact, the share URL, its QR bitmap, and
    // the name, photo and id of whoever connects.
    val detailState = remember { mutableStateOf<ContactDetail?>(null) }
    val shareUrlState = remember { mutableStateOf("") }
    val qrBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val connectedContactIdState = remember { mutableStateOf<Long?>(null) }
    val connectedNameState = remember { mutableStateOf<String?>(null) }
    val connectedPhotoState = remember { mutableStateOf<Bitmap?>(null) }
    // 0L means no connection result yet; any other value shows the connected row below.
    val connectResultIdState = remember { mutableStateOf(0L) }
    // Read during composition because MaterialTheme can only be read from composable code, not
    // inside the effect's coroutine.
    val qrColor = MaterialTheme.colorScheme.primary.toArgb()
    LaunchedEffect(contactId) {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher with every holder passed in, and writes its results into
            // them.
            startBleSession(repository, contactId, settings, qrColor, blePeripheral, detailState, shareUrlState, qrBitmapState, context,
                connectedContactIdState, connectedNameState, connectedPhotoState, connectResultIdState)
        }
    }
    // Keyed on the peripheral; both the setup and the dispose step come from BleDisposableEffect,
    // and dispose runs when the sheet leaves composition.
    DisposableEffect(blePeripheral) { BleDisposableEffect(blePeripheral) }
    Column(Modifier.padding(16.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        qrBitmapState.value?.let { Image(it.asImageBitmap(), "QR code", Modifier.size(240.dp)) }
        Text(shareUrlState.value, style = MaterialTheme.typography.bodySmall)
        if (connectResultIdState.value != 0L) {
            // The tap does nothing while the connected contact's id is still null.
            Row(Modifier.clickable { connectedContactIdState.value?.let(onOpen) }, verticalAlignment = Alignment.CenterVertically) {
                connectedPhotoState.value?.let { Image(it.asImageBitmap(), "Connected photo", Modifier.size(48.dp)) }
                Text("Connected: ${connectedNameState.value}")
            }
        }
    }
}

/** Fetches the full card over BLE, sends my card back when asked, and falls back to the QR's card. */
@Composable
private fun BleScanScreen(
    scan: BleScan, bleCentral: BLECentralManager, repository: ContactRepository, settings: AppSettings,
    context: Context, onCard: (ParsedContact) -> Unit
) {
    // Download progress reported by the central manager's callback; the bar reads it through a
    // lambda.
    var progress by remember { mutableStateOf(0f) }
    LaunchedEffect(scan) {
        // Guards finish so onCard runs at most once, even if both a data and a failure callback,
        // or both upload callbacks, fire.
        var handled = false
        fun finish(card: ParsedContact) {
            if (!handled) { handled = true; onCard(card) }
        }
        // Built only when the scanned link asks for it: a myCardContactId of -1 becomes null,
        // getContactDetail then returns null, and myCard stays null so nothing is sent.
        val myCard = if (scan.sendMyCard) withContext(Dispatchers.IO) {
            repository.getContactDetail(settings.myCardContactId.takeIf { it != -1L })?.let { detail ->
                val photo = detail.photoUri?.let { PhotoUtils.createBLEPhoto(context, it) }
                // The card carries the scan's session id, and its bytes are UTF-8 text.
                VCFUtils.buildVCardWithPhoto(detail, photo, scan.sessionId).toByteArray(Charsets.UTF_8)
            }
        } else null
        // Set before scanning so the connection is kept open for the upload only when there is a
        // card to send.
        bleCentral.keepConnectionForUpload = myCard != null
        // On data, the received vCard is parsed and given the photo from the raw text when parsing
        // found none; text that does not parse falls back to the QR's card. With my card to send,
        // finish waits for the upload and runs after success or failure alike; a scan failure
        // finishes with the QR's card.
        bleCentral.startScan(scan.sessionId, onData = { data ->
            val text = String(data, Charsets.UTF_8)
            val full = VCFUtils.parseVCard(text)?.let { it.copy(photo = it.photo ?: VCFUtils.extractPhotoFromRawVCard(text)) } ?: scan.card
            if (myCard != null) bleCentral.uploadVCard(myCard, onComplete = { finish(full) }, onFail = { finish(full) })
            else finish(full)
        }, onFail = { finish(scan.card) }, onDownloadProgress = { progress = it })
    }
    // Keyed on the central manager; both the setup and the dispose step come from
    // BleScanDisposableEffect.
    DisposableEffect(bleCentral) { BleScanDisposableEffect(bleCentral) }
    Text("Connecting to ${scan.card.displayName}…")
    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
}

/**
 * Edits a new or an existing contact. Each field is its own MutableState so loadExistingContact
 * can fill them and saveContact can read them; phones and emails start with one empty row each. A
 * chosen photo is kept as bytes for saving and as a bitmap for the preview.
 */
@Composable
private fun ContactFormScreen(existingContactId: Long?, repository: ContactRepository, onSave: () -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    val jobTitle = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val birthday = remember { mutableStateOf("") }
    val website = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val photoBytes = remember { mutableStateOf<ByteArray?>(null) }
    val photoBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val showMoreFields = remember { mutableStateOf(false) }
    // Rows are replaced with copy() below rather than changed in place, so the snapshot list sees
    // each edit and recomposes.
    val phones = remember { mutableStateListOf(PhoneField()) }
    val emails = remember { mutableStateListOf(EmailField()) }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Bytes are read on the IO dispatcher, then decoded for the preview; a null stream
            // leaves both null, and bytes BitmapFactory cannot decode keep the bytes but show no
            // preview.
            photoBytes.value = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            photoBitmap.value = photoBytes.value?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }
    LaunchedEffect(existingContactId) {
        // For an existing contact the fields are filled on the IO dispatcher; a new contact keeps
        // the empty defaults.
        if (existingContactId != null) withContext(Dispatchers.IO) {
            loadExistingContact(repository, existingContactId, phones, emails, context, firstName, lastName, company, jobTitle,
                birthday, website, notes, address, photoBytes, photoBitmap, showMoreFields)
        }
    }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        photoBitmap.value?.let { Image(it.asImageBitmap(), "Photo", Modifier.size(96.dp)) }
        TextButton({ photoPicker.launch("image/*") }) { Text("Choose photo") }
        FormField("First name", firstName)
        FormField("Last name", lastName)
        phones.forEachIndexed { i, phone ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(phone.number, { phones[i] = phone.copy(number = it) }, Modifier.weight(1f), label = { Text("Phone") })
                // Cycles through these four types in the order given, labelled with the platform's
                // type names.
                TypeButton(phone.type, listOf(Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_OTHER),
                    { Phone.getTypeLabel(context.resources, it, null) }) { phones[i] = phone.copy(type = it) }
            }
        }
        // Appends another empty row; this form has no way to remove one.
        TextButton({ phones.add(PhoneField()) }) { Text("Add phone") }
        emails.forEachIndexed { i, email ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(email.address, { emails[i] = email.copy(address = it) }, Modifier.weight(1f), label = { Text("Email") })
                TypeButton(email.type, listOf(Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER),
                    { Email.getTypeLabel(context.resources, it, null) }) { emails[i] = email.copy(type = it) }
            }
        }
        TextButton({ emails.add(EmailField()) }) { Text("Add email") }
        // loadExistingContact also receives this flag, so a loaded contact may open with the extra
        // fields shown.
        TextButton({ showMoreFields.value = !showMoreFields.value }) { Text(if (showMoreFields.value) "Fewer fields" else "More fields") }
        if (showMoreFields.value) {
            FormField("Company", company)
            FormField("Job title", jobTitle)
            FormField("Address", address)
            FormField("Birthday", birthday)
            FormField("Website", website)
            FormField("Notes", notes)
        }
        Row {
            TextButton(onCancel) { Text("Cancel") }
            Button({
                // The id and isEditing tell saveContact whether to update or create; onSave is
                // passed in for the helper to call.
                scope.launch {
                    saveContact(repository, existingContactId, firstName, lastName, company, jobTitle, address, birthday, website, notes,
                        photoBytes, onSave, phones, emails, isEditing = existingContactId != null)
                }
            }) { Text("Save") }
        }
    }
}

/**
 * Binds a labelled, full-width text field to one form state value.
 */
@Composable
private fun FormField(label: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
}

/** Shows the row's type; each tap moves to the next one. */
@Composable
private fun TypeButton(type: Int, types: List<Int>, label: (Int) -> CharSequence, onChange: (Int) -> Unit) {
    // With [MOBILE, HOME, WORK, OTHER], WORK is index 2, so the next is index 3, OTHER; from
    // OTHER, (3 + 1) % 4 = 0 gives MOBILE. A type not in the list has index -1 and moves to the
    // first type.
    TextButton({ onChange(types[(types.indexOf(type) + 1) % types.size]) }) { Text(label(type).toString()) }
}

/**
 * Previews the cards from a file with each one's name, first phone and first email; Import appears
 * only when there is at least one card.
 */
@Composable
private fun ImportScreen(contacts: List<ParsedContact>, onCancel: () -> Unit, onImport: () -> Unit) {
    Row {
        TextButton(onCancel) { Text("Cancel") }
        if (contacts.isNotEmpty()) Button(onImport) { Text("Import") }
    }
    if (contacts.isEmpty()) Text("No contacts found in the file")
    LazyColumn {
        items(contacts) { card ->
            Column(Modifier.padding(vertical = 8.dp)) {
                Text(card.displayName, style = MaterialTheme.typography.titleMedium)
                card.phones.firstOrNull()?.let { Text(it.number) }
                card.emails.firstOrNull()?.let { Text(it.address) }
            }
        }
    }
}
