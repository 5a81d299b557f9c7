/*
 * Copies the content behind a content Uri into a new file in the app's cache directory and returns
 * it. The temp file's suffix is taken from the provider's display name.
 */
package com.melvaza.ui.main

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

internal suspend fun copyUriToTempFile(model: MainScreenViewModel, uri: Uri): File {
    // A missing cursor or empty row leaves displayName null, so the suffix becomes ".media".
    // Examples: "clip.m4a" gives ".m4a", and a name with no dot gives ".media".
    val displayName = model.app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    // Keep the original extension (at most 8 chars) so the decoder can pick the right path
    val suffix = displayName?.substringAfterLast('.', "media")?.take(8)?.let { ".$it" } ?: ".media"
    val temp = File.createTempFile("gurutranscribe-", suffix, model.app.cacheDir)
    // A null input stream throws IllegalStateException through error().
    model.app.contentResolver.openInputStream(uri)
        ?.use { input -> temp.outputStream().use { output -> input.copyTo(output) } }
        ?: error("Impossibile aprire il file selezionato.")
    return temp
}
