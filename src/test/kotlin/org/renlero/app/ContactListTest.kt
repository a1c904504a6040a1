/*
 * Checks the contact list's order and search on three contacts. Their first and last names sort in
 * opposite orders, so sorting by last name shows the list reversed. The sort setting is checked
 * when set before launch, when toggled on screen, and after a restart. Search is checked by name,
 * phone and email, and clearing it must bring back all three.
 */
package org.renlero.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.AppSettings
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactListTest : AppTest() {
    /**
     * Amy, Bob, Cid by first name, while Xu, Young, Zorn by last name gives the reverse.
     */
    private val byFirst = listOf("Amy Zorn", "Bob Young", "Cid Xu")

    private fun seed() {
        save("Bob", "Young", phones = listOf("555-0102"))
        save("Cid", "Xu", emails = listOf("cid@example.org"))
        save("Amy", "Zorn")
    }

    @Test fun listsAllContactsByFirstNameOrByLastNameWhenSet() {
        seed()
        // use closes this scenario before the next launch reads the changed setting.
        launch().use { assertEquals(byFirst, shownOrder(*byFirst.toTypedArray())) }
        AppSettings(app).sortByLastName = true
        launch()
        assertEquals(byFirst.reversed(), shownOrder(*byFirst.toTypedArray()))
    }

    @Test fun sortSwitchReordersAndSurvivesRestart() {
        seed()
        launch().use {
            shownOrder(*byFirst.toTypedArray())
            compose.onNode(isToggleable()).performClick()
            // Polls until the list has reordered after the toggle.
            compose.waitUntil(5_000) { shownOrder(*byFirst.toTypedArray()) == byFirst.reversed() }
        }
        launch()
        assertEquals(byFirst.reversed(), shownOrder(*byFirst.toTypedArray()))
    }

    @Test fun searchMatchesNamePhoneOrEmailAndBlankListsAll() {
        seed()
        launch()
        waitFor("Amy Zorn")
        // Each query reaches its contact through a different field: a last name in other case, the
        // end of a phone number, the start of an email.
        for ((query, match) in listOf("zorn" to "Amy Zorn", "0102" to "Bob Young", "cid@" to "Cid Xu")) {
            compose.onNodeWithText("Search").performTextClearance()
            compose.onNodeWithText("Search").performTextInput(query)
            (byFirst - match).forEach { waitFor(it, present = false) }
            waitFor(match)
        }
        compose.onNodeWithText("Search").performTextClearance()
        byFirst.forEach { waitFor(it) }
    }
}
