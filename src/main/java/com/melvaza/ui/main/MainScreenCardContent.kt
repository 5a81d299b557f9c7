/*
 * Renders the transcription card for the main screen, reading every value it shows from
 * MainScreenViewModel and sending button taps back to it. Progress display, the status line, the
 * stop button, the translation button and the translated text each show only when the matching
 * view model value is set. Transcript and translation sit in height-limited scrolling lists with
 * selectable text. The clipboard and the share launcher connect the text to copy and share
 * actions, and recomposition keeps everything in step with the view model.
 */
package com.melvaza.ui.main

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As a ColumnScope extension it can only be called from inside a column-style parent, though it
 * lays out its own children in the inner Column below.
 */
@Composable
fun ColumnScope.MainScreenCardContent(
    viewModel: MainScreenViewModel,
    clipboard: ClipboardManager,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Trascrizione",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Navy,
            )
            // Clearing is disabled while busy, so the transcript cannot be wiped in the middle of
            // an operation; an empty transcript also disables it.
            TextButton(
                onClick = { viewModel.clear() },
                enabled = viewModel.transcript.isNotEmpty() && !viewModel.busy,
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
                Text(" Svuota")
            }
        }

        // Only one bar shows, with download progress taking priority over transcription progress.
        // Each lambda reads the property again when drawing, so the `?: 0` gives a value even if
        // it has turned null by then; a percent of 37 becomes 0.37f.
        if (viewModel.downloadPercent != null) {
            LinearProgressIndicator(
                progress = { (viewModel.downloadPercent ?: 0) / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (viewModel.transcriptionPercent != null) {
            LinearProgressIndicator(
                progress = { (viewModel.transcriptionPercent ?: 0) / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (viewModel.busy) {
            // Busy with no known percentage gives an indeterminate bar.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // The status text always shows, even when no bar is visible.
        Text(
            text = viewModel.status,
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF67738A),
        )

        // The stop button appears only while the view model says the transcription can be
        // cancelled.
        if (viewModel.canCancelTranscription) {
            OutlinedButton(
                onClick = viewModel::cancelTranscription,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.StopCircle, contentDescription = null)
                Text(" Stop trascrizione")
            }
        }

        // Timing details are hidden while they are blank.
        if (viewModel.timingDetails.isNotBlank()) {
            Text(
                text = viewModel.timingDetails,
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF67738A),
            )
        }

        // The translate button is hidden when there is no transcript or the selected translation
        // language is "Nessuna". It stays visible but disabled while busy.
        if (viewModel.transcript.isNotBlank() && viewModel.translationLanguage != "Nessuna") {
            Button(
                onClick = { viewModel.translateTranscript() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !viewModel.busy,
            ) {
                if (viewModel.translationPercent != null) {
                    // A value of 0 is turned into null by takeIf, which gives the indeterminate
                    // spinner; 45 becomes 0.45f and fills the ring partway. The label below still
                    // shows "0%" or "45%".
                    val progress = viewModel.translationPercent?.takeIf { it > 0 }?.div(100f)
                    if (progress != null) {
                        CircularProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(" Traducendo… ${viewModel.translationPercent ?: 0}%")
                } else {
                    Icon(Icons.Default.Translate, contentDescription = null)
                    Text(" Traduci")
                }
            }
        }

        // A single-item LazyColumn is used as a scrolling box: it is at least 140 dp tall and
        // grows to at most 280 dp, after which long transcripts scroll. SelectionContainer lets
        // the user select and copy parts of the text.
        SelectionContainer {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 140.dp)
                    .heightIn(max = 280.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                item {
                    Text(
                        text = viewModel.transcript,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // Only a non-blank translation shows this section. Its header repeats the language that is
        // currently selected, which may have changed since the translation was made.
        if (viewModel.translatedTranscript.isNotBlank()) {
            Text(
                text = "Traduzione · ${viewModel.translationLanguage}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = Navy,
            )
            SelectionContainer {
                // This list has no minimum height, so a short translation takes little space.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp),
                    contentPadding = PaddingValues(vertical = 4.dp),
                ) {
                    item {
                        Text(
                            text = viewModel.translatedTranscript,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = {
                    clipboard.setText(AnnotatedString("${viewModel.transcript}\n\n${viewModel.translatedTranscript}".trim()))
                },
                enabled = viewModel.transcript.isNotBlank(),
            ) {
                Icon(Icons.Default.ContentCopy, contentDescription = null)
                Text(" Copia")
            }
            // The launcher has to be registered during composition, not inside the click handler,
            // so it is created here on every composition and handed to the view model when the
            // user taps share.
            val shareLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
                // Nothing to handle once the share sheet is closed
                onResult = { },
            )
            OutlinedButton(
                onClick = { viewModel.shareTranscript(shareLauncher) },
                enabled = viewModel.transcript.isNotBlank(),
            ) {
                Icon(Icons.Default.Share, contentDescription = null)
                Text(" Condividi")
            }
        }
    }
}
