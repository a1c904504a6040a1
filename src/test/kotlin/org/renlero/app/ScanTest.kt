/*
 * Drives MainActivity through scanned codes: scan() clicks Scan and answers with the text as the
 * ZXing Intents.Scan.RESULT extra, so any text or link can arrive as a scanned code. Each test
 * then checks the screen and what the repository stores. The cases are a new card that is saved,
 * shown in the form and deleted again on Cancel, and a card matching a stored contact that lists
 * pending updates instead of adding one. The others are a link with a BLE session, where
 * BLEPeripheralManager serves a fuller card and receives the user's card, text that is not a card,
 * and a review with one change declined.
 */
package org.renlero.app

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.AppSettings
import org.renlero.app.data.BLEPeripheralManager
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.ContactRepository.NewContact
import org.renlero.app.data.LabeledValue
import org.renlero.app.data.VCFUtils
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest : AppTest() {
    private val grace = ContactDetail(0, "", "Grace Hopper", phoneNumbers = listOf(LabeledValue("+1 555 0100", "Mobile", 2)),
        organization = "Navy")

    private fun scan(scenario: ActivityScenario<MainActivity>, text: String) {
        click("Scan")
        answer(scenario, Intent().putExtra(Intents.Scan.RESULT, text))
    }

    @Test fun aNewCardIsSavedAndOpensInTheFormWhereCancelDeletesIt() {
        scan(launch(), VCFUtils.buildRenleRoUrl(VCFUtils.buildVCard(grace)))
        waitFor("Grace")
        waitFor("+1 555 0100")
        // The organization is already stored while the form is open, so the card is saved before
        // the user confirms, and Cancel must delete it again.
        assertEquals("Navy", repository.getContactDetail(repository.getAllContacts(false).single().id)!!.organization)
        click("Cancel")
        await { repository.getAllContacts(false).isEmpty() }
    }

    @Test fun aKnownCardOpensItsContactWithTheUpdatesPending() {
        save("Grace", "Hopper", phones = listOf("+1 555 0100"), organization = "Army")
        scan(launch(), VCFUtils.buildRenleRoUrl(VCFUtils.buildVCard(grace)))
        waitFor("Updates from the scanned card")
        waitFor("Company: Army → Navy")
        // The single contact shows that the scanned card matched the saved Grace Hopper instead of
        // being added.
        assertEquals(1, repository.getAllContacts(false).size)
    }

    @Test fun withBleTheFullCardArrivesAndMyCardGoesBack() {
        val me = repository.saveNewContact(NewContact("Bob", "Young", listOf("+44 9" to 2), emptyList(), "", "", "", "", "", "", jpeg()))!!
        AppSettings(app).myCardContactId = me
        var uploaded: ByteArray? = null
        // The peripheral serves a fuller card than the link carries, with the job title Admiral
        // and a photo, under session ABCDEFGH, the same id the link passes with isMyCard = true.
        BLEPeripheralManager(app).apply {
            onContactReceived = { uploaded = it }
            start("ABCDEFGH", VCFUtils.buildVCardWithPhoto(grace.copy(jobTitle = "Admiral"), jpeg(), "ABCDEFGH").toByteArray())
        }
        scan(launch(), VCFUtils.buildRenleRoUrl(VCFUtils.buildVCard(grace), "ABCDEFGH", isMyCard = true))
        await { uploaded != null }
        // The uploaded bytes are the user's own card going back: they parse to the saved Bob Young
        // with his photo.
        val back = VCFUtils.parseVCard(String(uploaded!!))!!
        assertEquals("Bob Young", back.displayName)
        assertNotNull(back.photo)
        waitFor("Admiral")
        // The contact is found by matching the minimal link card, so the full card from BLE must
        // have updated that same contact, adding the title and a photo.
        val saved = repository.getContactDetail(repository.findMatchingContact(VCFUtils.parseVCard(VCFUtils.buildVCard(grace))!!)!!.id)!!
        assertEquals("Admiral", saved.jobTitle)
        assertNotNull(saved.photoUri)
    }

    @Test fun aScanThatIsNotACardStoresNothing() {
        scan(launch(), "https://example.org/hello")
        waitFor("No contact card in this code")
        assertEquals(0, repository.getAllContacts(false).size)
    }

    @Test fun reviewAppliesExactlyTheChosenResolutions() {
        val id = save("Grace", "Hopper", phones = listOf("+1 555 0100"), organization = "Army")
        val card = grace.copy(phoneNumbers = listOf(LabeledValue("+1 555 0199", "Work", 3)), jobTitle = "Admiral")
        scan(launch(), VCFUtils.buildRenleRoUrl(VCFUtils.buildVCardWithPhoto(card)))
        waitFor("Updates from the scanned card")
        // Against the stored Army and +1 555 0100, the card proposes Navy, an added +1 555 0199
        // and the title Admiral. The assertions below show the declined change is the title: the
        // phone is appended after the stored one, the company becomes Navy and the title stays
        // null.
        click("decline", index = 2)
        click("Apply")
        waitFor("Company: Navy")
        val detail = repository.getContactDetail(id)!!
        assertEquals(listOf("+1 555 0100", "+1 555 0199"), detail.phoneNumbers.map { it.value })
        assertEquals(listOf("Navy", null), listOf(detail.organization, detail.jobTitle))
    }
}
