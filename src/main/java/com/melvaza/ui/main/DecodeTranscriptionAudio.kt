package com.melvaza.ui.main

import com.melvaza.media.decodeMedia
import com.melvaza.media.decodeWaveFile
import java.io.File

/**
 * The extension check ignores case, so ".WAV" also tries the WAV parser first.
 */
internal suspend fun decodeTranscriptionAudio(file: File): FloatArray {
    return if (file.extension.equals("wav", ignoreCase = true)) {
        // Fall back to the generic media decoder when the WAV parser fails
        runCatching { decodeWaveFile(file) }.getOrElse { decodeMedia(file) }
    } else {
        decodeMedia(file)
    }
}
