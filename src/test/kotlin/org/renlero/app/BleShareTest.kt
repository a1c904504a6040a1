package org.renlero.app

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
import org.renlero.app.data.BLEPeripheralManager
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository.NewContact
import org.renlero.app.data.ParsedContact
import org.renlero.app.data.VCFUtils
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleShareTest : AppTest() {
    @Test fun shareShowsTheLinkServesTheFullCardAndImportsTheCardSentBack() {
        val id = repository.saveNewContact(NewContact("Ada", "Lovelace", listOf("+44 1" to 2, "+44 2" to 3), listOf("ada@example.org" to 1),
            "", "", "", "", "", "", jpeg()))!!
        AppSettings(app).myCardContactId = id
        launch()
        click("Ada Lovelace")
        click("Share")
        waitFor("https://cards.example/c/")
        compose.onNode(hasContentDescription("QR code")).assertExists()
        val url = compose.onNode(hasText("https://cards.example/c/", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        assertTrue(url.contains("mycard=1"))
        val peer = BLECentralManager(app).apply { keepConnectionForUpload = true }
        var received: ByteArray? = null
        peer.startScan(VCFUtils.extractBleSessionId(url)!!, onData = { received = it }, onFail = { throw AssertionError("download failed") })
        await { received != null }
        val card = VCFUtils.parseVCard(String(received!!))!!
        assertEquals("Ada Lovelace" to listOf("+44 1", "+44 2"), card.displayName to card.phones.map { it.number })
        assertNotNull(card.photo)

        val grace = VCFUtils.buildVCardWithPhoto(ContactDetail(0, "", "Grace Hopper"), jpeg(), "ABCDEFGH")
        peer.uploadVCard(grace.toByteArray(), onComplete = {}, onFail = { throw AssertionError("upload failed") })
        waitFor("Connected: Grace Hopper")
        assertNotNull(repository.getContactDetail(repository.findMatchingContact(ParsedContact("Grace Hopper"))!!.id)!!.photoUri)
    }

    @Test fun aPeripheralOfAnotherSessionIsSkipped() {
        val other = BLEPeripheralManager(app).apply { start("AAAAAAAA", "other".toByteArray()) }
        val central = BLECentralManager(app)
        var received: ByteArray? = null
        var failed = false
        central.startScan("BBBBBBBB", onData = { received = it }, onFail = { failed = true })
        repeat(200) { shadowOf(Looper.getMainLooper()).runOneTask() }
        assertNull(received)
        assertFalse(failed)
        other.stop()
        BLEPeripheralManager(app).start("BBBBBBBB", "mine".toByteArray())
        await { received != null }
        assertEquals("mine", String(received!!))
    }

    /** The peer sends [sent] times the length it announced. */
    private fun transfer(sent: Double): ByteArray? {
        val peripheral = BLEPeripheralManager(app).apply { start("ABCDEFGH", ByteArray(1000)) }
        val central = BLECentralManager(app)
        var received: ByteArray? = null
        var failed = false
        central.startScan("ABCDEFGH", onData = { received = it }, onFail = { failed = true })
        val expected = BLECentralManager::class.java.getDeclaredField("expectedLength").apply { isAccessible = true }
        while (expected.getInt(central) == 0) shadowOf(Looper.getMainLooper()).runOneTask()
        BLEPeripheralManager::class.java.getDeclaredField("vCardData").apply { isAccessible = true }
            .set(peripheral, ByteArray((1000 * sent).toInt()) { 7 })
        await { received != null || failed }
        return received
    }

    @Test fun transferNeedsNinetyPercentAndNoMoreThanAnnounced() {
        assertArrayEquals(ByteArray(950) { 7 }, transfer(0.95))
        assertNull(transfer(0.85))
        assertNull(transfer(1.5))
    }
}
