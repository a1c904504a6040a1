/*
 * Checks how MainActivity takes in cards from outside: a vCard file sent or viewed, a share link
 * built with VCFUtils, intents that reach an already running activity through
 * callActivityOnNewIntent, and a link whose payload is not a card. Each test starts the activity
 * with an intent, waits for text on screen and then compares the display names that
 * repository.getAllContacts(false) returns.
 */
package org.renlero.app

import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.LabeledValue
import org.renlero.app.data.VCFUtils
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncomingTest : AppTest() {
    /**
     * Rewrites the same two-card file on every call. The lines outside BEGIN/END must be skipped,
     * and the second card has no FN, so its expected name "Bob Young" has to be built from
     * N:Young;Bob.
     */
    private fun file(): Uri = Uri.fromFile(File(app.cacheDir, "cards.vcf").apply {
        writeText("Exported cards\nBEGIN:VCARD\nFN:Ada Lovelace\nTEL:+44 1\nEND:VCARD\nnot a card\n" +
            "BEGIN:VCARD\nN:Young;Bob;;;\nEMAIL:bob@example.org\nEND:VCARD\n")
    })

    @Test fun aVcfFileIsListedThenImportedFromViewOrSend() {
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/vcard").putExtra(Intent.EXTRA_STREAM, file()))
            .use { listOf("Ada Lovelace", "+44 1", "Bob Young", "bob@example.org").forEach { waitFor(it) } }
        // The SEND scenario is closed by use before this launch, and the final await expects
        // exactly these two names, so showing the file alone must not have stored any card.
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(file(), "text/x-vcard").setClass(app, MainActivity::class.java))
        click("Import")
        // Each card's rows are stored one after another, so wait for the names, not the count.
        await { repository.getAllContacts(false).map { it.displayName } == listOf("Ada Lovelace", "Bob Young") }
    }

    private fun open(link: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))

    @Test fun aShareLinkIsHandledAsAScannedCard() {
        open(VCFUtils.buildRenleRoUrl(VCFUtils.buildVCard(ContactDetail(0, "", "Grace Hopper",
            phoneNumbers = listOf(LabeledValue("+1 555 0100", "Mobile", 2))))))
        waitFor("+1 555 0100")
        assertEquals(listOf("Grace Hopper"), repository.getAllContacts(false).map { it.displayName })
    }

    @Test fun aFileOrLinkOpenedWhileTheAppRunsIsShown() {
        val scenario = launch()
        fun send(intent: Intent) = scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        send(Intent(Intent.ACTION_VIEW).setDataAndType(file(), "text/x-vcard"))
        waitFor("Bob Young")
        send(Intent(Intent.ACTION_VIEW, Uri.parse(VCFUtils.buildRenleRoUrl(VCFUtils.buildVCard(ContactDetail(0, "", "Grace Hopper"))))))
        // Waiting for the link's name and then finding only Grace Hopper stored shows that the
        // file view before it stored none of its cards.
        waitFor("Grace")
        assertEquals(listOf("Grace Hopper"), repository.getAllContacts(false).map { it.displayName })
    }

    @Test fun aBrokenLinkStoresNothing() {
        open("https://cards.example/c/bm90IGEgY2FyZA")
        waitFor("No contact card in this link")
        assertEquals(0, repository.getAllContacts(false).size)
    }
}
