/*
 * Turns a recording failure into view-model state. The listener launches on the main dispatcher
 * within viewModelScope, then clears isRecording and shows the localized message, or a fixed
 * fallback when there is none.
 */
package com.melvaza.ui.main

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun MainScreenViewModel.reportRecordingError(error: Exception) {
    isRecording = false
    status = error.localizedMessage ?: "Errore durante la registrazione."
}

internal class ReportRecordingErrorListener(
    private val model: MainScreenViewModel,
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        model.viewModelScope.launch(Dispatchers.Main) {
            model.reportRecordingError(error)
        }
    }
}
