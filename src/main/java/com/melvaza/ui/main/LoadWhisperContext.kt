package com.melvaza.ui.main

import com.whispercpp.whisper.WhisperContext
import java.io.File

internal suspend fun loadWhisperContext(
    model: MainScreenViewModel,
    modelFile: File,
): WhisperContext {
    // Runs on every call, even when the existing context is reused.
    WhisperContext.initializeBackends(model.app.applicationInfo.nativeLibraryDir)

    // Reuse the current context when it was loaded from the same model file
    model.context?.let { existing ->
        if (modelFile.name == model.loadedModel) return existing
    }
    // Release the old native context before loading its replacement.
    model.context?.release()
    return WhisperContext.createContextFromFile(modelFile.absolutePath).also { context ->
        model.context = context
        model.loadedModel = modelFile.name
    }
}
