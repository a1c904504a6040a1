/*
 * Exercises VCFUtils on plain strings. It covers parsing with line unfolding, type mapping and the
 * ORG and TITLE rules, and building a minimal card and a full one with photo, session line,
 * folding and escaping. It also covers the share link round trip with its BLE session id and
 * my-card flag. Each built card is checked by parsing it again, so builder and parser are tested
 * as a pair.
 */
package org.renlero.app

import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.ContactDetail
import org.renlero.app.data.LabeledValue
import org.renlero.app.data.ParsedEmail
import org.renlero.app.data.ParsedPhone
import org.renlero.app.data.VCFUtils
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VCFUtilsTest {
    /**
     * Holds bytes 0 to 119. Those 120 bytes give 160 Base64 characters, enough to be split at 60
     * below and to need folding in the built card.
     */
    private val photo = ByteArray(120) { it.toByte() }
    private val ada = ContactDetail(
        1, "1", "Ada Lovelace King",
        phoneNumbers = listOf(LabeledValue("+44 1", "Mobile", 2), LabeledValue("+44 2", "Work", 3)),
        emails = listOf(LabeledValue("ada@example.org", "Home", 1), LabeledValue("ada@work.example", "Work", 2)),
        addresses = listOf(LabeledValue("1 Main St", "Home", 1)), organization = "Engines Ltd", jobTitle = "Analyst",
        birthday = "1815-12-10", websites = listOf("https://ada.example")
    )

    @Test fun parseUnfoldsAndAppliesNameTypeAndTitleRules() {
        val b64 = Base64.encodeToString(photo, Base64.NO_WRAP)
        // Folded lines start with whitespace. Unfolding drops the CRLF and one leading space, so
        // "+44" followed by "  2" becomes "+44 2", and the photo's second half rejoins the first.
        // There is no FN, so the display name comes from N.
        val card = VCFUtils.parseVCard(
            "BEGIN:VCARD\r\nN:Lovelace;Ada;;;\r\nTEL:+44 1\r\nTEL;TYPE=work:+44\r\n  2\r\nEMAIL:ada@example.org\r\nNOTE:x\r\n" +
                "TITLE:Countess\r\nORG:Engines;Analyst\r\nADR;TYPE=HOME:;;1 Main St;Town;;;\r\n" +
                "PHOTO;ENCODING=b;TYPE=JPEG:${b64.substring(0, 60)}\r\n ${b64.substring(60)}\r\nEND:VCARD"
        )!!
        assertEquals("Ada Lovelace", card.displayName)
        // A TEL without TYPE maps to CELL and TYPE=work maps to WORK; an EMAIL without TYPE maps
        // to HOME.
        assertEquals(listOf(ParsedPhone("+44 1", "CELL"), ParsedPhone("+44 2", "WORK")), card.phones)
        assertEquals(listOf(ParsedEmail("ada@example.org", "HOME")), card.emails)
        // With a TITLE line, the second ORG component is not used as the title; the check below
        // shows it becomes the title when TITLE is missing.
        assertEquals("Engines" to "Countess", card.organization to card.title)
        // Empty ADR components are dropped and the rest are joined with ", ".
        assertEquals(listOf("1 Main St, Town"), card.addresses)
        assertArrayEquals(photo, card.photo)
        assertEquals("Analyst", VCFUtils.parseVCard("BEGIN:VCARD\nFN:Ada\nORG:Engines;Analyst\nEND:VCARD")!!.title)
        // A card with a phone but no name gives null, as does text without BEGIN:VCARD.
        assertNull(VCFUtils.parseVCard("BEGIN:VCARD\nTEL:+44 1\nEND:VCARD"))
        assertNull(VCFUtils.parseVCard("FN:Ada"))
    }

    @Test fun buildsMinimalCardAndFullCardWithPhoto() {
        val minimal = VCFUtils.parseVCard(VCFUtils.buildVCard(ada))!!
        // "Ada Lovelace King" is split at its first space into first and last name. The minimal
        // card keeps only the first phone, one email and no photo.
        assertEquals("Ada" to "Lovelace King", minimal.firstName to minimal.lastName)
        assertEquals(listOf(ParsedPhone("+44 1", "CELL")), minimal.phones)
        assertEquals(1, minimal.emails.size)
        assertNull(minimal.photo)

        val text = VCFUtils.buildVCardWithPhoto(ada, photo, "ABCDEFGH")
        val full = VCFUtils.parseVCard(text)!!
        assertEquals(listOf(ParsedPhone("+44 1", "CELL"), ParsedPhone("+44 2", "WORK")), full.phones)
        assertEquals(listOf(ParsedEmail("ada@example.org", "HOME"), ParsedEmail("ada@work.example", "WORK")), full.emails)
        assertEquals(listOf("Engines Ltd", "Analyst", "1815-12-10"), listOf(full.organization, full.title, full.birthday))
        assertEquals(listOf("https://ada.example"), full.websites)
        assertArrayEquals(photo, full.photo)
        assertArrayEquals(photo, VCFUtils.extractPhotoFromRawVCard(text))
        // The session id is written as its own X-RENLERO-SESSION line.
        assertTrue(text.contains("\r\nX-RENLERO-SESSION:ABCDEFGH\r\n"))
        // Each line may hold at most 76 characters plus the 27-character photo property prefix, so
        // 103 in all. The 160-character photo value must therefore be folded.
        assertTrue(text.split("\r\n").all { it.length <= 76 + "PHOTO;ENCODING=b;TYPE=JPEG:".length })

        // Semicolons and commas in company, title and address survive building and parsing, and
        // the comma inside the address does not split it into two entries.
        val escaped = VCFUtils.parseVCard(VCFUtils.buildVCardWithPhoto(ada.copy(organization = "Smith; Jones, Ltd",
            jobTitle = "Head, R;D", addresses = listOf(LabeledValue("1 Main St, Town", "Home", 1)))))!!
        assertEquals(listOf("Smith; Jones, Ltd", "Head, R;D"), listOf(escaped.organization, escaped.title))
        assertEquals(listOf("1 Main St, Town"), escaped.addresses)
    }

    @Test fun shareLinkRoundTripsWithSessionAndMyCardFlag() {
        val vcf = VCFUtils.buildVCard(ada)
        val url = VCFUtils.buildRenleRoUrl(vcf, "ABCDEFGH", isMyCard = true)
        assertEquals(vcf, VCFUtils.decodeRenleRoUrl(url))
        assertEquals("ABCDEFGH", VCFUtils.extractBleSessionId(url))
        assertTrue(VCFUtils.extractMyCardFlag(url))
        val plain = VCFUtils.buildRenleRoUrl(vcf)
        assertEquals(vcf, VCFUtils.decodeRenleRoUrl(plain))
        assertNull(VCFUtils.extractBleSessionId(plain))
        assertFalse(VCFUtils.extractMyCardFlag(plain))
        // A seven-character ble value is not taken as a session id, unlike the eight-character one
        // above.
        assertNull(VCFUtils.extractBleSessionId("$plain?ble=ABCDEFG&mycard=1"))
        // A link not in the app's own form decodes to null.
        assertNull(VCFUtils.decodeRenleRoUrl("https://example.org/x"))
    }
}
