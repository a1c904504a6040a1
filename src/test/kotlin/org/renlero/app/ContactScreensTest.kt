/*
 * Drives the contact screens end to end: detail, the new-contact form, edit, delete from detail
 * and from the list, and setting my card. The results are checked through the repository and
 * settings. saveAda fills every field a contact can hold, so the detail and edit tests see each
 * one. The labels tie stored types to shown text: phone type 2 shows as Mobile and 3 as Work,
 * email type 1 as Home and 2 as Work.
 */
package org.renlero.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.renlero.app.data.AppSettings
import org.renlero.app.data.ContactRepository.NewContact
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactScreensTest : AppTest() {
    /**
     * After the phones and emails, the positional fields are company, job title, address,
     * birthday, website and notes, as the detail labels confirm, then the photo bytes.
     */
    private fun saveAda() = repository.saveNewContact(NewContact("Ada", "Lovelace", listOf("+44 1" to 2, "+44 2" to 3),
        listOf("ada@example.org" to 1, "ada@work.example" to 2), "Engines", "Analyst", "1 Main St", "1815-12-10",
        "https://ada.example", "Met in 1833", jpeg()))!!

    /**
     * The contact photo is shown with the content description Photo.
     */
    private fun waitForPhoto() = waitFor(androidx.compose.ui.test.hasContentDescription("Photo"))

    @Test fun detailShowsEveryField() {
        saveAda()
        launch()
        click("Ada Lovelace")
        listOf("Mobile: +44 1", "Work: +44 2", "Home: ada@example.org", "Work: ada@work.example", "Address: 1 Main St",
            "Company: Engines", "Job title: Analyst", "Birthday: 1815-12-10", "Website: https://ada.example", "Notes: Met in 1833"
        ).forEach { waitFor(it) }
        waitForPhoto()
    }

    @Test fun newContactStoresEveryFieldAndDropsBlankRows() {
        val scenario = launch()
        // The + button opens the empty new-contact form.
        click("+")
        type("First name", "Ada")
        type("Last name", "Lovelace")
        type("Phone", "+44 1")
        click("Add phone")
        type("Phone", "+44 2", index = 1)
        // Clicks the second node labelled Mobile; this phone is then expected to be stored with
        // type 1 instead of the default 2.
        click("Mobile", index = 1)
        // A third phone row is added and left blank; it must not be saved.
        click("Add phone")
        type("Email", "ada@example.org")
        // Likewise an email row left blank.
        click("Add email")
        click("More fields")
        type("Company", "Engines")
        click("Choose photo")
        // The picked photo is a real file in cacheDir, returned as the picker's result.
        val photo = File(app.cacheDir, "pick.jpg").apply { writeBytes(jpeg()) }
        answer(scenario, Intent().setData(Uri.fromFile(photo)))
        waitForPhoto()
        click("Save")
        waitFor("Ada Lovelace")
        // Only this contact exists, so single() yields its id.
        val detail = repository.getContactDetail(repository.getAllContacts(false).single().id)!!
        assertEquals(listOf("+44 1" to 2, "+44 2" to 1), detail.phoneNumbers.map { it.value to it.type })
        assertEquals(listOf("ada@example.org"), detail.emails.map { it.value })
        assertEquals("Engines", detail.organization)
        assertNotNull(detail.photoUri)
    }

    @Test fun editPrefillsTheFormAndStoresChanges() {
        val id = saveAda()
        launch()
        click("Ada Lovelace")
        click("Edit")
        waitFor("+44 2")
        waitForPhoto()
        compose.onNodeWithText("Engines").assertExists()
        // The prefilled last name is cleared first, or the typed text would join it.
        compose.onNodeWithText("Lovelace").performTextClearance()
        type("Last name", "Byron")
        click("Save")
        // After saving, the detail screen shows the contact again.
        waitFor("Mobile: +44 1")
        val detail = repository.getContactDetail(id)!!
        // The display name is rebuilt from the edited last name.
        assertEquals("Ada Byron", detail.displayName)
        assertEquals(listOf("+44 1", "+44 2"), detail.phoneNumbers.map { it.value })
        assertNotNull(detail.photoUri)
    }

    @Test fun deleteAsksThenRemovesTheContact() {
        val id = saveAda()
        // A second contact shows that the list comes back after the delete and that only Ada is
        // gone.
        save("Bob", "Young")
        launch()
        click("Ada Lovelace")
        click("Delete")
        click("Confirm")
        waitFor("Bob Young")
        waitFor("Ada Lovelace", present = false)
        assertNull(repository.getContactDetail(id))
    }

    @Test fun setAsMyCardIsStored() {
        val id = saveAda()
        launch()
        click("Ada Lovelace")
        click("Set as my card")
        waitFor("This is my card")
        assertEquals(id, AppSettings(app).myCardContactId)
    }

    @Test fun deleteOnAListRowRemovesOnlyThatContact() {
        save("Ada", "Lovelace")
        save("Bob", "Young")
        launch()
        waitFor("Bob Young")
        // Clicks the first Delete on the list, on Ada's row since she sorts first; no confirmation
        // is clicked.
        click("Delete")
        waitFor("Ada Lovelace", present = false)
        compose.onNodeWithText("Bob Young").assertExists()
        assertEquals(listOf("Bob Young"), repository.getAllContacts(false).map { it.displayName })
    }
}
