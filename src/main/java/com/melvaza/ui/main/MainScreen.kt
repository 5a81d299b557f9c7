/*
 * Draws the one Compose screen that drives transcription, with its state held in
 * MainScreenViewModel: the screen reads busy, isRecording, mediaUrl, the picker values and
 * musicMode from it and forwards taps and edits to its methods. Two activity-result launchers sit
 * in front of the view model, one for choosing a document and one for the microphone permission.
 * The file, link and dictation buttons are disabled while busy. The four pickers share one private
 * dropdown composable, and MainScreenCardContent draws the result card.
 */
package com.melvaza.ui.main

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

val Navy = Color(0xFF1F2E4D)

// The labels that languageCode() maps, after automatic detection.
private val spokenLanguages = listOf(
    "Rilevamento automatico", "Italiano", "English", "Français", "Español", "Português", "Deutsch",
    "日本語", "中文",
)

// The labels that targetCode() and languageCode() map, after no translation.
private val translationLanguages = listOf(
    "Nessuna", "العربية", "मराठी", "বাংলা", "Bahasa Melayu", "Hrvatski", "Беларуская", "Kiswahili",
    "Български", "தமிழ்", "Cymraeg", "Latviešu", "Íslenska", "中文 (简体)", "ಕನ್ನಡ", "Македонски",
    "Filipino", "Slovenčina", "اردو", "Eesti", "Malti", "Norsk", "Shqip", "Kreyòl ayisyen",
    "ગુજરાતી", "Slovenščina", "Lietuvių", "हिन्दी", "Tiếng Việt", "Afrikaans", "עברית", "Gaeilge",
    "فارسی", "ქართული", "తెలుగు", "Català", "Esperanto", "Galego", "Italiano", "English",
    "Français", "Español", "Português", "Deutsch", "日本語", "中文",
)

@Composable
fun MainScreen(viewModel: MainScreenViewModel = viewModel()) {
    val context = LocalContext.current
    // A null Uri, when the user backs out of the picker, is ignored.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::transcribe)
    }
    // Recording starts only if the grant arrives; a refusal leaves the button as it was.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.toggleRecording()
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Trascrizione sul dispositivo",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = Navy,
                )
                // The MIME list lets the document picker offer both audio and video files.
                Button(
                    onClick = { filePicker.launch(arrayOf("audio/*", "video/*")) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !viewModel.busy,
                ) {
                    Icon(Icons.Default.AudioFile, contentDescription = null)
                    Text(" Apri un file audio o video")
                }
                // The field stays editable while busy; only the buttons are disabled.
                OutlinedTextField(
                    value = viewModel.mediaUrl,
                    onValueChange = viewModel::updateMediaUrl,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Link web") },
                    singleLine = true,
                )
                // The link is not passed here; the view model reads its own mediaUrl.
                Button(
                    onClick = viewModel::transcribeLink,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !viewModel.busy,
                ) {
                    Icon(Icons.Default.Link, contentDescription = null)
                    Text(" Trascrivi il link")
                }
                // A running recording is stopped without a permission check. A new one starts at
                // once when RECORD_AUDIO is held, and otherwise only after the permission dialog
                // grants it through microphonePermission.
                Button(
                    onClick = {
                        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (viewModel.isRecording || granted) {
                            viewModel.toggleRecording()
                        } else {
                            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !viewModel.busy,
                ) {
                    Icon(if (viewModel.isRecording) Icons.Default.Stop else Icons.Default.Mic, contentDescription = null)
                    // Tests find this button by these exact texts, leading space included, so
                    // changing them breaks DictationTest.
                    Text(if (viewModel.isRecording) " Ferma" else " Dettatura")
                }
                // Each picker passes the label chosen in its menu, so the view model receives a
                // model label from modelChoices, not a filename.
                Picker("Modello", viewModel.selectedModel, modelChoices.map { it.label }, viewModel::setModel)
                Picker("Decodifica", viewModel.decodingMode, decodingModes, viewModel::chooseDecodingMode)
                Picker("Lingua parlata", viewModel.selectedLanguage, spokenLanguages, viewModel::setLanguage)
                Picker("Traduzione", viewModel.translationLanguage, translationLanguages, viewModel::updateTranslationLanguage)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Modalità musica", Modifier.weight(1f))
                    // The switch also changes other settings in the view model;
                    // CardAndSettingsTest expects the model and language to follow it.
                    Switch(checked = viewModel.musicMode, onCheckedChange = viewModel::updateMusicMode)
                }
                Card(Modifier.fillMaxWidth()) {
                    MainScreenCardContent(viewModel, LocalClipboardManager.current)
                }
            }
        }
    }
}

/** A button showing the current choice that opens a menu of the options. */
@Composable
private fun Picker(label: String, value: String, options: List<String>, onSelect: (String) -> Unit) {
    // Each Picker keeps its own open state, remembered across recompositions, so opening one does
    // not touch the others.
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the menu to the button's position.
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            // Tests open a picker by this label and colon as a substring.
            Text("$label: $value")
        }
        // Choosing an option closes the menu before onSelect runs; dismissing the menu selects
        // nothing.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}
