/*
 * Runs dictation through the real Recorder against Robolectric's scripted microphone. One test
 * plays converted speech into it and expects a transcript. The other makes every read fail and
 * expects the error to reach the status and the button to reset.
 */
package com.melvaza

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class DictationTest : MainActivityTest() {
    @Before
    fun grantMicrophone() = shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Robolectric's AudioRecord reads from this function. */
    private fun microphone(read: (ShortArray, Int, Int) -> Int) = ShadowAudioRecord.setSource(
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean) =
                read(audioData, offset, size)
        },
    )

    @Test
    fun dictationIsTranscribed() {
        installModel(model)
        val raw = File(compose.activity.cacheDir, "speech.raw")
        val speech = speechWav(File(compose.activity.cacheDir, "speech.wav")).path
        // ffmpeg, which must be on PATH, turns the 22.05 kHz speech into raw 16 kHz little-endian
        // shorts, the recorder's own format, so the samples go to read unchanged.
        check(ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", speech, "-ar", "16000", "-f", "s16le", raw.path).start().waitFor() == 0)
        val samples = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Once the samples run out, reads return 0 and the recorder keeps looping until stopped.
        microphone { data, offset, size ->
            minOf(size, samples.remaining()).also { samples.get(data, offset, it) }
        }
        compose.onNodeWithText(" Dettatura").performClick()
        waitFor { !samples.hasRemaining() }
        compose.onNodeWithText(" Ferma").performClick()
        waitFor { !model.busy }
        assertEquals("Trascrizione completata sul dispositivo · Dettatura", model.status)
        assertTrue(model.transcript.isNotBlank())
        // Only the test's own speech.wav remains, so the recording leaves no .wav in the cache.
        assertEquals(listOf("speech.wav"), compose.activity.cacheDir.list()!!.filter { it.endsWith(".wav") })
    }

    @Test
    fun recorderFailureResetsButton() {
        // -3 makes the check in Recorder.record throw, and its message becomes the status.
        microphone { _, _, _ -> -3 }
        compose.onNodeWithText(" Dettatura").performClick()
        waitFor { !model.isRecording }
        assertEquals("Lettura dal microfono non riuscita (codice -3).", model.status)
        compose.onNodeWithText(" Dettatura").assertExists()
    }
}
