/*
 * Feeds files to the screen's file picker as FileProvider Uris and checks the results. Spoken
 * audio should give a timestamped transcript and timing line, and a WAV without samples should be
 * refused. A run should be cancellable mid-way, and a tiny model download should resume with Range
 * requests and then fail verification.
 */
package com.melvaza

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TranscriptionTest : MainActivityTest() {
    /** Picks the file with the "file" button, as a content Uri of the app's FileProvider. */
    private fun pick(file: File) {
        // sharedFile makes the files under cacheDir/updates so this authority can give them a
        // content Uri.
        val uri = FileProvider.getUriForFile(compose.activity, "${compose.activity.packageName}.updateapk", file)
        compose.onNodeWithText("Apri un file audio o video", substring = true).performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Answers the document request as if the user chose the file, which reaches
        // viewModel.transcribe through the screen's launcher.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun sharedFile(name: String) = File(compose.activity.cacheDir, "updates/$name").apply { parentFile!!.mkdirs() }

    @Test
    fun transcribesSpokenFile() {
        installModel(model)
        pick(speechWav(sharedFile("speech.wav")))
        waitFor { !model.busy }
        assertTrue(model.status, model.status.startsWith("Trascrizione completata sul dispositivo · File: "))
        // The transcript must start with a bracketed start time hh:mm:ss.mmm and an arrow,
        // followed by a word.
        assertTrue(model.transcript, Regex("""^\[\d\d:\d\d:\d\d\.\d{3} --> .+]\s+\w+""").containsMatchIn(model.transcript))
        assertTrue(model.timingDetails, model.timingDetails.startsWith("Audio "))
    }

    @Test
    fun fileWithoutSamplesIsRefused() {
        val empty = sharedFile("empty.wav")
        speechWav(empty, "")
        // Cutting the file to 44 bytes, a bare WAV header's length, leaves no samples to decode.
        RandomAccessFile(empty, "rw").use { it.setLength(44) }
        pick(empty)
        waitFor { !model.busy }
        assertEquals("Il file non contiene campioni audio utilizzabili.", model.status)
    }

    @Test
    fun stopCancelsRunningTranscription() {
        installModel(model)
        // Twelve repeats make the speech long enough for the cancel control to appear before it
        // finishes.
        pick(speechWav(sharedFile("long.wav"), "Speech recognition on the device. ".repeat(12)))
        waitFor { model.canCancelTranscription }
        compose.onNodeWithText("Stop trascrizione", substring = true).performScrollTo().performClick()
        waitFor { !model.busy }
        assertEquals("Trascrizione annullata.", model.status)
        assertEquals("", model.transcript)
    }

    @Test
    fun modelDownloadResumesAndVerifies() {
        val size = 77691713L
        model.setModel("Tiny · più veloce")
        val partial = File(model.app.filesDir, "models/ggml-tiny.bin.download")
        RandomAccessFile(partial, "rw").use { it.setLength(size - 1000) }
        // Each answer is half of what is missing and ends the stream there.
        TestHttpsServer.handler = { exchange ->
            exchange.sendResponseHeaders(206, 0)
            exchange.responseBody.write(ByteArray(500))
        }
        TestHttpsServer.requests.clear()
        // The handler sends 500 bytes per request, so this run grows the partial file from size -
        // 1000 to size - 500 and stops as incomplete.
        pick(speechWav(sharedFile("speech.wav")))
        waitFor { !model.busy }
        assertEquals("Download del modello incompleto. Riprova: riprenderà dal punto raggiunto.", model.status)
        assertEquals(size - 500, partial.length())

        // The second run asks from size - 500 and gets the last 500 bytes, but the finished file
        // fails verification and the partial file is deleted.
        pick(sharedFile("speech.wav"))
        waitFor { !model.busy }
        assertEquals("Il modello scaricato non supera la verifica. Riprova il download.", model.status)
        assertFalse(partial.exists())
        // Each Range starts at the partial file's length at that moment, as bytes=N- with no end.
        assertEquals(
            listOf("/ggerganov/whisper.cpp/resolve/main/ggml-tiny.bin bytes=${size - 1000}-", "/ggerganov/whisper.cpp/resolve/main/ggml-tiny.bin bytes=${size - 500}-"),
            TestHttpsServer.requests.filter { "ggml" in it },
        )
    }
}
