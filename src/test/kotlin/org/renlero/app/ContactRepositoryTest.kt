/*
 * Tests how ContactRepository matches a scanned card to a stored contact, and how it plans and
 * applies field updates. Matching is checked by priority: a phone match beats email and name,
 * email beats name, and a card matching nothing gives null. The update test checks the scenario
 * and default resolution picked for each field, then overrides two of them and applies the result.
 * A later scan with nothing new must then give no updates.
 */
package org.renlero.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.ParsedContact
import org.renlero.app.data.ParsedEmail
import org.renlero.app.data.ParsedPhone
import org.renlero.app.data.UpdateResolution
import org.renlero.app.data.UpdateScenario
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactRepositoryTest : AppTest() {
    @Test fun matchesByPhoneThenEmailThenName() {
        val byPhone = save("Ann", "One", phones = listOf("+1 555 0100"))
        val byEmail = save("Ben", "Two", emails = listOf("ben@example.org"))
        val byName = save("Cat", "Three")
        // The number is formatted differently from the stored one and the email differs in case,
        // yet both are expected to match.
        val phone = ParsedPhone("+1 (555) 0100", "CELL")
        val email = ParsedEmail("BEN@example.org", "HOME")
        // The name also fits byName, so this shows the phone taking precedence.
        assertEquals(byPhone, repository.findMatchingContact(ParsedContact("Cat Three", phones = listOf(phone), emails = listOf(email)))?.id)
        assertEquals(byEmail, repository.findMatchingContact(ParsedContact("Cat Three", emails = listOf(email)))?.id)
        assertEquals(byName, repository.findMatchingContact(ParsedContact("Cat Three"))?.id)
        // 555 is only part of a stored number and must not match.
        assertEquals(null, repository.findMatchingContact(ParsedContact("Dan Four", phones = listOf(ParsedPhone("555", "CELL")))))
    }

    @Test fun computesOneUpdatePerFieldAndAppliesChosenResolutions() {
        val id = save("Ann", "One", phones = listOf("111"), emails = listOf("a@x.org", "b@x.org"), organization = "Old Co")
        val scanned = ParsedContact(
            "Ann One", phones = listOf(ParsedPhone("111", "CELL"), ParsedPhone("222", "WORK")),
            emails = listOf(ParsedEmail("c@x.org", "WORK")), organization = "New Co", title = "CTO", websites = listOf("https://a.example")
        )
        // Stored: one phone, two emails and an organization, but no website or title.
        val updates = repository.computeStructuredUpdates(id, scanned)
        // 111 is already stored, so only 222 is new. One stored phone gives multiSingle with
        // keepBoth, two emails give multiMany with keepAll, empty fields give newData with add,
        // and a different organization gives singleValue with replace, in this field order.
        assertEquals(
            listOf(
                listOf("phones", UpdateScenario.multiSingle, listOf("222"), UpdateResolution.keepBoth),
                listOf("emails", UpdateScenario.multiMany, listOf("c@x.org"), UpdateResolution.keepAll),
                listOf("websites", UpdateScenario.newData, listOf("https://a.example"), UpdateResolution.add),
                listOf("organization", UpdateScenario.singleValue, listOf("New Co"), UpdateResolution.replace),
                listOf("title", UpdateScenario.newData, listOf("CTO"), UpdateResolution.add)
            ),
            updates.map { listOf(it.fieldKey, it.scenario, it.newValues, it.resolution) }
        )
        // replace on phones drops 111 and decline on organization keeps Old Co; the other fields
        // keep their defaults.
        val chosen = mapOf("phones" to UpdateResolution.replace, "organization" to UpdateResolution.decline)
        repository.applySelectedUpdates(id, updates.map { it.copy(resolution = chosen[it.fieldKey] ?: it.resolution) }, scanned)
        val detail = repository.getContactDetail(id)!!
        // Only 222 remains, stored with type 3 from the scanned WORK.
        assertEquals(listOf("222" to 3), detail.phoneNumbers.map { it.value to it.type })
        assertEquals(listOf("a@x.org", "b@x.org", "c@x.org"), detail.emails.map { it.value })
        assertEquals(listOf("Old Co", "CTO"), listOf(detail.organization, detail.jobTitle))
        assertEquals(listOf("https://a.example"), detail.websites)
        // 222 is now stored, so a scan holding only it yields no updates.
        assertEquals(emptyList<Any>(), repository.computeStructuredUpdates(id, ParsedContact("Ann One", phones = listOf(ParsedPhone("222", "WORK")))))
    }
}
