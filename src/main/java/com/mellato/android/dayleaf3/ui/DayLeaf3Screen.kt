/*
 * Renders a one-day note editor. It has a header row with the note's date and buttons to export,
 * go to the previous or next day and save, then optional progress and error rows, then a
 * full-height text field. Everything shown comes from the view model's uiState, collected as
 * Compose state so that each emission recomposes the screen. User actions go back through
 * viewModel methods or the previousDayAction, nextDayAction and saveAction helpers. While
 * exporting is above zero, every control except the error dismiss button is disabled.
 */
package com.mellato.android.dayleaf3.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mellato.android.dayleaf3.util.exportFileName
import com.mellato.android.dayleaf3.util.noteDateString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun DayLeaf3Screen(viewModel: NoteViewModel,
                   exportNotesActivityLauncher: ActivityResultLauncher<String>) {
    // The delegated state is re-read on each recomposition, and the click lambdas below capture
    // the values of the composition that drew them.
    val state by viewModel.uiState.collectAsState()
    // This scope is tied to the composable, so its coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Shown while no date is loaded yet
    val dateText = state.date?.let {
        noteDateString(it)
    } ?: "\u21BB"
    Column {
        Row(modifier = Modifier
                .fillMaxWidth()
                .background(color = MaterialTheme.colorScheme.primaryContainer),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = dateText,
                modifier = Modifier
                    .weight(1f)
                    .padding(4.dp),
                color = MaterialTheme.colorScheme.primary,
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )
            // The launcher gets a file name built from the current time. The button is enabled
            // only when there is something to export, meaning unexported notes or unsaved edits,
            // and no export is running. For example, unexported 0 with no edits keeps it disabled.
            OutlinedButton(
                onClick = {
                    exportNotesActivityLauncher.launch(
                        exportFileName(System.currentTimeMillis())
                    )
                },
                enabled = (state.unexported > 0 || state.isEdited()) && state.exporting == 0,
                shape = RoundedCornerShape(4.dp),
            ) {
                Icon(Icons.Default.EditNote, contentDescription = "Export notes")
            }
            OutlinedButton(
                onClick = {
                    if (state.previousDate != null) {
                        // Navigation runs on the IO dispatcher, off the main thread, and passes
                        // the state snapshot captured when the button was drawn.
                        scope.launch(Dispatchers.IO) {
                            previousDayAction(viewModel, state)
                        }
                    }
                },
                enabled = state.previousDate != null && state.exporting == 0,
                shape = RoundedCornerShape(4.dp),
            ) {
                Icon(Icons.Default.NavigateBefore, contentDescription = "Previous day")
            }
            OutlinedButton(
                onClick = {
                    if (state.nextDate != null) {
                        // This mirrors the previous-day button: the null check and the enabled
                        // flag both depend on nextDate, and the work goes off the main thread.
                        scope.launch(Dispatchers.IO) {
                            nextDayAction(viewModel, state)
                        }
                    }
                },
                enabled = state.nextDate != null && state.exporting == 0,
                shape = RoundedCornerShape(4.dp),
            ) {
                Icon(Icons.Default.NavigateNext, contentDescription = "Next day")
            }
            OutlinedButton(
                onClick = {
                    scope.launch(Dispatchers.IO) {
                        // Unlike navigation, saving passes only the view model and no state
                        // snapshot.
                        saveAction(viewModel)
                    }
                },
                enabled = state.exporting == 0,
                shape = RoundedCornerShape(4.dp),
            ) {
                Icon(Icons.Default.Save, contentDescription = "Save note")
            }
        }
        // The progress row appears only while an export runs and takes the place of nothing else.
        // The header stays visible but its controls are disabled.
        if (state.exporting > 0) {
            Row(modifier = Modifier
                    .fillMaxWidth()
                    .background(color = MaterialTheme.colorScheme.primaryContainer),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locale.ENGLISH fixes the digit format whatever the device locale is. For
                // example, exporting 3 and unexported 10 render as "↻ 3/10".
                Text(
                    String.format(
                        Locale.ENGLISH,
                        "\u21BB %d/%d",
                        state.exporting, state.unexported),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
        if (state.exportError != null) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(color = MaterialTheme.colorScheme.errorContainer),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A delegated val can't be smart-cast, so !! is used here. The null check just
                // above guards it within this composition.
                Text(
                    text = state.exportError!!,
                    modifier = Modifier
                        .weight(1f)
                        .padding(4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleSmall
                )
                // The row disappears only once the view model emits a state whose exportError is
                // null.
                OutlinedButton(
                    onClick = {
                        viewModel.dismissError()
                    },
                    enabled = state.exportError != null,
                    shape = RoundedCornerShape(4.dp),
                ) {
                    Icon(Icons.Default.Clear, contentDescription = "Clear error message")
                }
            }
        }
        // The field is controlled: it shows state.textFieldValue and sends each edit to
        // updateNote, so typed text appears only after the view model puts it back into uiState.
        // It stays disabled until a date is loaded and during export.
        BasicTextField(
            value = state.textFieldValue,
            onValueChange = {
                viewModel.updateNote(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(4.dp)
                .background(MaterialTheme.colorScheme.surface),
            enabled = state.date != null && state.exporting == 0,
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface)
        )
    }
}
