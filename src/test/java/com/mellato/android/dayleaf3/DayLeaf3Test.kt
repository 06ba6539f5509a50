/*
 * Drives the whole app under Robolectric through the Compose rule. It finds controls by content
 * description and waits on displayed text, since loads run on a background dispatcher. Export is
 * simulated by answering the pending create-document request with a file URI, a null URI, or a
 * path that cannot be opened.
 */
package com.mellato.android.dayleaf3

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.mellato.android.dayleaf3.data.NoteDatabase
import com.mellato.android.dayleaf3.util.noteDateString
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DayLeaf3Test {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * These are the header strings the screen shows, used to wait until a day has loaded.
     */
    private val today = noteDateString(LocalDate.now())
    private val yesterday = noteDateString(LocalDate.now().minusDays(1))

    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { waitFor(today) }
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(9000) { shown(hasText(text)) }
    private fun on(button: String) = shown(hasContentDescription(button) and isEnabled())
    private fun press(button: String) = compose.onNodeWithContentDescription(button).performClick()
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Leaves today's note edited but unsaved, so leafing back must save it; yesterday's text is
     * typed and left unsaved.
     */
    private fun writeTwoDays(text: String, old: String) {
        type(text)
        press("Previous day")
        waitFor(yesterday)
        type(old)
    }

    private fun export(scenario: ActivityScenario<MainActivity>, uri: Uri?) = scenario.onActivity {
        press("Export notes")
        // Delivers the result the create-document launcher is waiting for, which starts the view
        // model's export.
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startShowsTodaysNote() {
        start()
        assertTrue(shown(hasSetTextAction() and isEnabled()) && !on("Next day"))
    }

    @Test
    fun savedNoteSurvivesRestart() {
        val first = start()
        assertFalse(on("Export notes"))
        type("Rain")
        press("Save note")
        // Waits on the database rather than the screen, because the typed text is visible before
        // it is stored.
        compose.waitUntil(9000) { NoteDatabase(getApplicationContext()).load(LocalDate.now()) == "Rain" }
        first.close()
        start()
        waitFor("Rain")
        assertTrue(on("Export notes"))
    }

    @Test
    fun leafingSavesTheEditedNote() {
        start()
        writeTwoDays("New", "Old")
        press("Next day")
        // Each switch saved the edited note before loading, so both texts come back.
        waitFor("New")
        press("Previous day")
        waitFor("Old")
    }

    @Test
    fun exportWritesUnexportedNotesOldestFirst() {
        val scenario = start()
        writeTwoDays("One", "Zero")
        val file = File.createTempFile("notes", null)
        export(scenario, Uri.fromFile(file))
        // Waits until nothing is left to export and no node contains the given character.
        compose.waitUntil(9000) { !on("Export notes") && !shown(hasText("\u21BB", true)) }
        // Yesterday is written first because unexported sorts by date.
        assertEquals("$yesterday\nZero\n\n$today\nOne\n\n", file.readText())
        press("Save note") // an exported note saved again is unexported
        compose.waitUntil(9000) { on("Export notes") }
        // A null URI stands for a cancelled pick and must change nothing, so the next export still
        // finds the note.
        export(scenario, null)
        export(scenario, Uri.fromFile(File("/no/notes.txt")))
        waitFor("Export failed: /no/notes.txt (No such file or directory)")
        assertTrue(on("Export notes"))
        press("Clear error message")
        assertFalse(shown(hasText("Export failed", true)))
    }
}
