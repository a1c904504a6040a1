/*
 * Shared base for the Robolectric UI tests. Before each test, setUpHost stores the Application
 * returned by Host.setUp and builds a ContactRepository over it. Helpers then launch MainActivity,
 * seed contacts, wait for text, pump the main looper, answer activity results and read on-screen
 * order. waitFor relies on the compose rule's own polling. await is for work that finishes on
 * another thread and must be drained onto the main looper by hand. Every launched scenario is
 * recorded so that it can be closed after the test.
 */
package org.renlero.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.renlero.app.data.ContactRepository
import org.renlero.stubs.Host
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.test.StandardTestDispatcher

/** Shared setup: the host's stand-ins, a repository over them, and MainActivity launched as a user opens it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    // Effects resume on the main thread, as on a phone, not on the thread that finished their work.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set by setUpHost before every test; being lateinit, reading it earlier throws.
     */
    lateinit var app: Application
    lateinit var repository: ContactRepository
    /**
     * Each scenario launch has opened, kept so that closeActivities can close them all.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun setUpHost() {
        app = Host.setUp()
        repository = ContactRepository(app)
    }

    /**
     * Defaults to a plain MainActivity intent. The scenario is recorded for closing, and Compose
     * is made idle so that the first screen is composed before the caller looks.
     */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { launched += it; compose.waitForIdle() }

    @After fun closeActivities() = launched.forEach { it.close() }

    /**
     * Every phone gets type 2 and every email type 1, the remaining text fields are blank and
     * there is no photo. The !! fails the test at once if the repository returns null.
     */
    fun save(first: String, last: String, phones: List<String> = emptyList(), emails: List<String> = emptyList(), organization: String = "") =
        repository.saveNewContact(ContactRepository.NewContact(first, last, phones.map { it to 2 }, emails.map { it to 1 },
            organization, "", "", "", "", "", null))!!

    fun waitFor(text: String, present: Boolean = true) = waitFor(hasText(text, substring = true), present)

    /**
     * Polls the whole tree for up to 5 s until some node matches, or with present false until none
     * does; waitUntil throws on timeout.
     */
    fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Runs the main looper until [done]; the peripheral's chunks come from another thread. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails after 10 s of wall time instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advancing one frame and then running the main looper's queue lets posted callbacks
            // and recompositions run; the sleep gives the other thread time to post more.
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun click(text: String, index: Int = 0) {
        // waitFor matches a substring, but the click below matches the full text; index picks
        // among nodes with the same text.
        waitFor(text)
        compose.onAllNodesWithText(text)[index].performClick()
    }

    /**
     * Has no wait, so the label must already be on screen; index picks among repeated fields such
     * as a second Phone row.
     */
    fun type(label: String, value: String, index: Int = 0) = compose.onAllNodesWithText(label)[index].performTextInput(value)

    /**
     * A 40×30 single-colour JPEG at quality 90, used both as stored photo bytes and as a picked
     * image file.
     */
    fun jpeg(color: Int = Color.RED): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Answers the activity the app started for a result, as the system would. */
    fun answer(scenario: ActivityScenario<MainActivity>, data: Intent) = scenario.onActivity {
        // Takes the next recorded startActivityForResult call and delivers RESULT_OK with data to
        // it, so the activity's pending result handler runs.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** The names' order on screen, top to bottom. */
    fun shownOrder(vararg names: String): List<String> {
        names.forEach { waitFor(it) }
        // Sorted by each node's top edge. onNodeWithText needs exactly one node per name, so a
        // name shown twice fails here.
        return names.sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
    }
}
