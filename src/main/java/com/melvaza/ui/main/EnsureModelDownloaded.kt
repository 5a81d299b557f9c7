/*
 * Fetches a model into a sibling ".download" file and resumes with an HTTP Range request when part
 * of it already exists. It then requires exactly expectedSize bytes and a SHA-256 matching
 * modelHashes before renaming the file over the target. Progress goes to downloadPercent and the
 * resume notice goes to status. A short file is kept so the next attempt can resume, but a hash
 * mismatch deletes it so the next attempt starts over.
 */
package com.melvaza.ui.main

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

private const val MODEL_DOWNLOAD_CHUNK_BYTES = 256 * 1024

internal fun MainScreenViewModel.ensureModelDownloaded(
    target: File,
    expectedSize: Long,
    choice: ModelChoice,
) {
    val partialFile = File(target.parentFile, "${target.name}.download")
    // Scarta un eventuale file parziale più grande del previsto.
    if (partialFile.length() > expectedSize) partialFile.delete()

    // A partial file that already has expectedSize bytes skips the network and goes straight to
    // verification.
    if (partialFile.length() < expectedSize) {
        val resumeFrom = partialFile.length()
        if (resumeFrom > 0) {
            status = "Riprendo lo scaricamento del modello ${choice.label}…"
        }

        val connection =
            (URL(choice.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                // Riprende dal primo byte mancante.
                if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
            }
        try {
            connection.connect()
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit // nessun range: riscarica da zero
                HttpURLConnection.HTTP_PARTIAL -> Unit // il server conferma la ripresa
                else -> error("Download modello non riuscito (HTTP ${connection.responseCode}).")
            }
            // A 200 reply means the range was ignored, so the file is opened without append, which
            // truncates it, and counting restarts at zero; a 206 reply appends from resumeFrom.
            val resuming = connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            var downloadedBytes = if (resuming) resumeFrom else 0L
            connection.inputStream.use { input ->
                FileOutputStream(partialFile, resuming).buffered().use { output ->
                    val buffer = ByteArray(MODEL_DOWNLOAD_CHUNK_BYTES)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloadedBytes += read
                        // Multiplying before dividing keeps the whole percent, so 150 of 200 bytes
                        // gives 75.
                        downloadPercent = ((downloadedBytes * 100) / expectedSize).toInt().coerceIn(0, 100)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    // require throws IllegalArgumentException here, and the partial file stays in place for
    // resuming.
    require(partialFile.length() == expectedSize) {
        "Download del modello incompleto. Riprova: riprenderà dal punto raggiunto."
    }

    val digest = MessageDigest.getInstance("SHA-256")
    partialFile.inputStream().buffered().use { input ->
        val buffer = ByteArray(MODEL_DOWNLOAD_CHUNK_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    val actual = digest.digest().joinToString("", transform = HexByteFormatter)
    val expected = modelHashes.getValue(choice.filename)
    if (actual != expected) {
        partialFile.delete()
        error("Il modello scaricato non supera la verifica. Riprova il download.")
    }

    // The old target is removed first so the verified file can take its name.
    if (target.exists() && !target.delete()) {
        error("Impossibile sostituire il modello incompleto.")
    }
    check(partialFile.renameTo(target)) { "Impossibile salvare il modello scaricato." }
}
