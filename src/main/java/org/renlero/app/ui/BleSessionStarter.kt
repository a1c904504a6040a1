/*
 * Runs one sharing session: the contact detail feeds the QR URL, then a photo-bearing vCard is
 * handed to the peripheral under a fresh session id. Results come back only through the passed
 * MutableStates, which the receive callback writes on the main thread. Detail and QR states are
 * set before the BLE block, so a BLE failure still leaves a usable QR code.
 */
package org.renlero.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.compose.runtime.MutableState

import org.renlero.app.data.AppSettings
import org.renlero.app.data.BLEConstants
import org.renlero.app.data.BLEPeripheralManager
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository
import org.renlero.app.data.PhotoUtils
import org.renlero.app.data.VCFUtils

/** Loads the contact, builds its share URL and QR code, and starts the BLE peripheral; contacts received over BLE are imported. */
internal fun startBleSession(
    repository: ContactRepository, contactId: Long,
    settings: AppSettings, qrColor: Int, blePeripheral: BLEPeripheralManager,
    detailState: MutableState<ContactDetail?>, shareUrlState: MutableState<String>,
    qrBitmapState: MutableState<Bitmap?>, context: Context,
    connectedContactIdState: MutableState<Long?>, connectedNameState: MutableState<String?>,
    connectedPhotoState: MutableState<Bitmap?>, connectResultIdState: MutableState<Long>
) {
    // Unknown id returns with every state untouched and the peripheral never started.
    val detail = repository.getContactDetail(contactId) ?: return
    detailState.value = detail
    val sessionId = BLEConstants.generateSessionId()
    // True only when this contact is the one stored as the user's own card; the flag is carried in
    // the URL.
    val isMyCard = contactId == settings.myCardContactId
    val vCard = VCFUtils.buildVCard(detail)
    val url = VCFUtils.buildRenleRoUrl(vCard, sessionId, isMyCard)
    shareUrlState.value = url
    qrBitmapState.value = generateStyledQR(url, 1024, qrColor)
    try {
        val photoUri = detail.photoUri
        // The photo is optional: with no URI, null goes to buildVCardWithPhoto.
        val photoBytes = if (photoUri != null) PhotoUtils.createBLEPhoto(context, photoUri) else null
        Log.d("QRCodeSheet", "BLE vCard: photoUri=${detail.photoUri}, photoBytes=${photoBytes?.size ?: "null"}")
        val vCardWithPhoto = VCFUtils.buildVCardWithPhoto(detail, photoBytes, sessionId)
        val vCardBytes = vCardWithPhoto.toByteArray(Charsets.UTF_8)
        Log.d("QRCodeSheet", "BLE vCard size: ${vCardBytes.size} bytes")
        // Installed before start() so it is already in place for any data arriving once the
        // peripheral runs.
        blePeripheral.onContactReceived = { data ->
            try {
                val receivedVCard = String(data, Charsets.UTF_8)
                val parsed = VCFUtils.parseVCard(receivedVCard)
                if (parsed != null) {
                    // Falls back to scanning the raw text when the parser found no photo;
                    // finalParsed differs from parsed only in that case.
                    val photo = parsed.photo ?: VCFUtils.extractPhotoFromRawVCard(receivedVCard)
                    val finalParsed = if (photo != null && parsed.photo == null) parsed.copy(photo = photo) else parsed
                    val existing = repository.findMatchingContact(finalParsed)
                    // Reuses a matching contact; otherwise saves, then looks up again to get the
                    // new id, which stays null if that lookup misses.
                    val connectedId = existing?.id ?: run {
                        repository.saveFromParsedContact(finalParsed)
                        repository.findMatchingContact(finalParsed)?.id
                    }
                    val connectedName = finalParsed.displayName
                    // decodeByteArray returns null for undecodable bytes, so a bad photo gives a
                    // null bitmap rather than an exception.
                    val connectedPhoto = photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    // The callback may run off the main thread, so Compose state is written
                    // through a main-looper post.
                    Handler(Looper.getMainLooper()).post {
                        connectedContactIdState.value = connectedId
                        connectedNameState.value = connectedName
                        connectedPhotoState.value = connectedPhoto
                        // A fresh timestamp changes this value even when the same contact arrives
                        // twice, letting observers react to every result.
                        connectResultIdState.value = System.currentTimeMillis()
                    }
                }
            } catch (e: Exception) { Log.w("QRCodeSheet", "Failed to import connected contact", e) }
        }
        // Errors from photo loading, vCard building or start() are logged and swallowed here.
        blePeripheral.start(sessionId, vCardBytes)
    } catch (e: Exception) { Log.w("QRCodeSheet", "BLE start failed", e) }
}
