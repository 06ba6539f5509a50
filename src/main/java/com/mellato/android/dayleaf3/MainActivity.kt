/*
 * Hosts the note screen and connects it to a view model over the SQLite note store. The view model
 * is created lazily through a factory so it receives the application context and outlives
 * configuration changes.
 */
package com.mellato.android.dayleaf3

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.mellato.android.dayleaf3.data.NoteDatabase
import com.mellato.android.dayleaf3.ui.DayLeaf3Screen
import com.mellato.android.dayleaf3.ui.NoteViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: NoteViewModel by viewModels {
        viewModelFactory { initializer { NoteViewModel(NoteDatabase(applicationContext)) } }
    }
    /**
     * Registered during construction, because result launchers must exist before the activity
     * starts. A cancelled pick yields a null URI and exports nothing.
     */
    private val exportLauncher = registerForActivityResult(CreateDocument("text/plain")) { uri ->
        uri?.let { viewModel.export(contentResolver, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { DayLeaf3Screen(viewModel, exportLauncher) } }
    }
}
