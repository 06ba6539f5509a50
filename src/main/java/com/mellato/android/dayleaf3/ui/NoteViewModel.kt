/*
 * Holds the edit state of the day on screen and moves notes between it and the database. The UI
 * state is one immutable snapshot in a StateFlow, and every load, save and export publishes a copy
 * of it. A day switch saves an edited note before it loads the next day. Export runs on the IO
 * dispatcher and reports progress and failure through the same state.
 */
package com.mellato.android.dayleaf3.ui

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mellato.android.dayleaf3.data.NoteDatabase
import com.mellato.android.dayleaf3.util.noteDateString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * storedText is the last text loaded or saved, compared with the field to detect edits. unexported
 * counts notes awaiting export. exporting is the number of notes written so far, and 0 when idle.
 */
data class NoteUiState(
    val date: LocalDate? = null,
    val textFieldValue: TextFieldValue = TextFieldValue(),
    val storedText: String = "",
    val unexported: Int = 0,
    val exporting: Int = 0,
    val exportError: String? = null,
) {
    val previousDate get() = date?.minusDays(1)
    /**
     * Null when the next day would be after today, so on today plusDays(1) is dropped and the UI
     * cannot leaf into the future.
     */
    val nextDate get() = date?.plusDays(1)?.takeIf { !it.isAfter(LocalDate.now()) }

    fun isEdited() = textFieldValue.text != storedText
}

class NoteViewModel(private val db: NoteDatabase) : ViewModel() {
    val uiState = MutableStateFlow(NoteUiState())

    init {
        // Uses the IO dispatcher because load queries the database directly.
        viewModelScope.launch(Dispatchers.IO) { load(LocalDate.now()) }
    }

    fun load(date: LocalDate) {
        val text = db.load(date)
        val unexported = db.unexported().size
        uiState.update {
            it.copy(date = date, textFieldValue = TextFieldValue(text), storedText = text, unexported = unexported)
        }
    }

    fun updateNote(value: TextFieldValue) = uiState.update { it.copy(textFieldValue = value) }

    fun dismissError() = uiState.update { it.copy(exportError = null) }

    fun save(snapshot: NoteUiState) {
        db.save(snapshot.date ?: return, snapshot.textFieldValue.text)
        val unexported = db.unexported().size
        uiState.update { it.copy(storedText = snapshot.textFieldValue.text, unexported = unexported) }
    }

    fun switchDay(snapshot: NoteUiState, date: LocalDate?) {
        // Saves only when the text differs from what was stored, so leafing through days does not
        // reset the exported flag of unchanged notes.
        if (snapshot.isEdited()) save(snapshot)
        date?.let(::load)
    }

    fun export(resolver: ContentResolver, uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        if (uiState.value.isEdited()) save(uiState.value)
        val notes = db.unexported()
        try {
            resolver.openOutputStream(uri)!!.bufferedWriter().use { out ->
                notes.forEachIndexed { index, (date, text) ->
                    out.write("${noteDateString(date)}\n$text\n\n")
                    uiState.update { it.copy(exporting = index + 1) }
                }
            }
            // Reached only after the writer closed without an exception, so a failed export leaves
            // every note unexported for a retry.
            db.markExported(notes.map { it.first })
            uiState.update { it.copy(exporting = 0, unexported = db.unexported().size) }
        } catch (e: Exception) {
            uiState.update { it.copy(exporting = 0, exportError = "Export failed: ${e.message}") }
        }
    }
}

fun saveAction(viewModel: NoteViewModel) = viewModel.save(viewModel.uiState.value)

fun previousDayAction(viewModel: NoteViewModel, state: NoteUiState) = viewModel.switchDay(state, state.previousDate)

fun nextDayAction(viewModel: NoteViewModel, state: NoteUiState) = viewModel.switchDay(state, state.nextDate)
