/*
 * Tests the BLE exchange between a BLEPeripheralManager serving a card under a session id and a
 * BLECentralManager that scans for that id, downloads, and can upload a card back. One test runs
 * the full path through the UI: sharing shows a link, a central downloads the whole vCard with its
 * photo, and a card uploaded back is imported with its photo. The other tests drive the managers
 * directly over BleLink. They check session filtering, the length bounds on a download, resending
 * a refused notification, and failures reported on a dropped link or a failed write. Private
 * fields are read and set by reflection to change a transfer mid-way.
 */
package org.renlero.app

import android.bluetooth.BluetoothGatt
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.AppSettings
import org.renlero.app.data.BLECentralManager
import org.renlero.app.data.BLEConstants
import org.renlero.app.data.BLEPeripheralManager
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository.NewContact
import org.renlero.app.data.ParsedContact
import org.renlero.app.data.VCFUtils
import org.renlero.stubs.BleLink
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleShareTest : AppTest() {
    @Test fun shareShowsTheLinkServesTheFullCardAndImportsTheCardSentBack() {
        // Two phones and a photo, so that the downloaded card can be checked for both.
        val id = repository.saveNewContact(NewContact("Ada", "Lovelace", listOf("+44 1" to 2, "+44 2" to 3), listOf("ada@example.org" to 1),
            "", "", "", "", "", "", jpeg()))!!
        // Stored as my card before launch; the shown link is then expected to carry mycard=1.
        AppSettings(app).myCardContactId = id
        launch()
        click("Ada Lovelace")
        click("Share")
        waitFor("https://cards.example/c/")
        // The QR code is drawn on another thread, just after the link is shown.
        waitFor(hasContentDescription("QR code"))
        // The full link text is read from the node that shows it.
        val url = compose.onNode(hasText("https://cards.example/c/", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertTrue(url.contains("mycard=1"))
        // keepConnectionForUpload leaves the link open after the download, so that this same
        // central can send Grace's card back.
        val peer = BLECentralManager(app).apply { keepConnectionForUpload = true }
        var received: ByteArray? = null
        // The session id is taken from the shown link, so the central looks for the peripheral
        // this share started.
        peer.startScan(VCFUtils.extractBleSessionId(url)!!, onData = { received = it }, onFail = { throw AssertionError("download failed") })
        // Received is set from the BLE threads, so the main looper is pumped until it arrives.
        await { received != null }
        val card = VCFUtils.parseVCard(String(received!!))!!
        assertEquals("Ada Lovelace" to listOf("+44 1", "+44 2"), card.displayName to card.phones.map { it.number })
        assertNotNull(card.photo)

        // Grace's card carries a photo, so that the import can be checked for a photoUri.
        val grace = VCFUtils.buildVCardWithPhoto(ContactDetail(0, "", "Grace Hopper"), jpeg(), "ABCDEFGH")
        peer.uploadVCard(grace.toByteArray(), onComplete = {}, onFail = { throw AssertionError("upload failed") })
        // The screen names the uploaded contact once the app has taken it in.
        waitFor("Connected: Grace Hopper")
        // The imported contact is found by name alone and must have a stored photo.
        assertNotNull(repository.getContactDetail(repository.findMatchingContact(ParsedContact("Grace Hopper"))!!.id)!!.photoUri)
    }

    @Test fun aPeripheralOfAnotherSessionIsSkipped() {
        // The other peripheral advertises AAAAAAAA while the central scans for BBBBBBBB.
        val other = BLEPeripheralManager(app).apply { start("AAAAAAAA", "other".toByteArray()) }
        val central = BLECentralManager(app)
        var received: ByteArray? = null
        var failed = false
        central.startScan("BBBBBBBB", onData = { received = it }, onFail = { failed = true })
        // 200 main-looper tasks give the scan time to meet the wrong peripheral; the central must
        // neither download from it nor report a failure.
        repeat(200) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertNull(received)
        assertFalse(failed)
        other.stop()
        // With the other stopped, a peripheral of the right session starts, and the scan already
        // running downloads its bytes.
        BLEPeripheralManager(app).start("BBBBBBBB", "mine".toByteArray())
        await { received != null }
        assertEquals("mine", String(received!!))
    }

    /** The peer sends [sent] times the length it announced. */
    private fun transfer(sent: Double): ByteArray? {
        // The peripheral first serves 1000 zero bytes under ABCDEFGH, so the length the central
        // reads is 1000.
        val peripheral = BLEPeripheralManager(app).apply { start("ABCDEFGH", ByteArray(1000)) }
        val central = BLECentralManager(app)
        var received: ByteArray? = null
        var failed = 0
        central.startScan("ABCDEFGH", onData = { received = it }, onFail = { failed++ })
        val expected = BLECentralManager::class.java.getDeclaredField("expectedLength").apply { isAccessible = true }
        // expectedLength turns nonzero once the central has read the announced length. Only then
        // is the payload swapped, so the announcement stays 1000 while 1000×sent bytes of 7 are
        // served.
        while (expected.getInt(central) == 0) shadowOf(Looper.getMainLooper()).runOneTask()
        BLEPeripheralManager::class.java.getDeclaredField("vCardData").apply { isAccessible = true }
            .set(peripheral, ByteArray((1000 * sent).toInt()) { 7 })
        // Stops at the first outcome, either a delivered payload or a failure.
        await { received != null || failed > 0 }
        // Past the 15 s watchdog: a failure is reported once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // Zero or one failure is accepted, never two.
        assertTrue(failed < 2)
        return received
    }

    @Test fun transferNeedsNinetyPercentAndNoMoreThanAnnounced() {
        // Against 1000 announced, 950 bytes (95 %) are delivered unchanged, 850 (85 %) are
        // rejected, and 1500 exceed the announcement and are rejected.
        assertArrayEquals(ByteArray(950) { 7 }, transfer(0.95))
        assertNull(transfer(0.85))
        assertNull(transfer(1.5))
        // A chunk the radio refuses is sent again, not skipped.
        BleLink.refuseNotifications = 1
        // The central still gets all 1000 bytes after the link refuses one notification.
        assertArrayEquals(ByteArray(1000) { 7 }, transfer(1.0))
    }

    @Test fun aLinkLostBeforeStartClosesTheClient() {
        BLEPeripheralManager(app).start("ABCDEFGH", ByteArray(100))
        var failed = 0
        BLECentralManager(app).startScan("ABCDEFGH", onData = {}, onFail = { failed++ })
        // Pumps the main looper until the central's GATT client is connected.
        while (BleLink.gatt?.let { shadowOf(it).isConnected } != true) shadowOf(Looper.getMainLooper()).runOneTask()
        val gatt = BleLink.gatt!!
        // Drops the link from the remote side before any data flows.
        shadowOf(gatt).notifyDisconnection(gatt.device.address)
        // The central must close its client and report exactly one failure.
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(1, failed)
    }

    @Test fun anUploadFailsWhenAWriteFailsOrTheLinkDrops() {
        // Calls the central's own GATT callback with GATT_FAILURE, as if the write to the upload
        // characteristic had failed.
        val failWrite = { g: BluetoothGatt -> shadowOf(g).gattCallback.onCharacteristicWrite(g,
            g.getService(BLEConstants.SERVICE_UUID).getCharacteristic(BLEConstants.UPLOAD_DATA_UUID), BluetoothGatt.GATT_FAILURE) }
        val dropLink = { g: BluetoothGatt -> shadowOf(g).notifyDisconnection(g.device.address) }
        // Each way of breaking the link gets a fresh peripheral and central, and each must end the
        // upload in onFail.
        for (breakLink in listOf(failWrite, dropLink)) {
            BLEPeripheralManager(app).start("ABCDEFGH", ByteArray(100))
            val central = BLECentralManager(app).apply { keepConnectionForUpload = true }
            var received = false
            central.startScan("ABCDEFGH", onData = { received = true }, onFail = {})
            // The upload starts only after the download, on the link keepConnectionForUpload left
            // open.
            await { received }
            var failed = false
            central.uploadVCard(ByteArray(2000), onComplete = {}, onFail = { failed = true })
            // The link is broken right after the upload starts.
            breakLink(BleLink.gatt!!)
            await { failed }
        }
    }
}
