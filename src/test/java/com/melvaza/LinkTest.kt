/*
 * Serves a locally made MP3 over plain HTTP. It checks that a pasted link is downloaded, with
 * progress reaching 100, and then transcribed, and that a malformed link or a 404 is explained in
 * the status.
 */
package com.melvaza

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTest : MainActivityTest() {
    /**
     * Lazy because the activity exists only after the rules run, which is after the test instance
     * is built.
     */
    private val clip by lazy { File(compose.activity.cacheDir, "clip.mp3") }

    /** Serves /clip.mp3; any other path is 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/clip.mp3") { exchange ->
            exchange.sendResponseHeaders(200, clip.length())
            exchange.responseBody.use { clip.inputStream().copyTo(it) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun transcribeLink(link: String) {
        compose.onNodeWithText("Link web").performTextReplacement(link)
        compose.onNodeWithText("Trascrivi il link", substring = true).performClick()
    }

    @Test
    fun transcribesAudioOfLink() {
        installModel(model)
        val speech = speechWav(File(compose.activity.cacheDir, "speech.wav"))
        check(ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", speech.path, clip.path).start().waitFor() == 0)
        // The server was bound to port 0, so the system picked a free port, read back here.
        transcribeLink("http://127.0.0.1:${server.address.port}/clip.mp3")
        var downloaded = false
        waitFor {
            // 100 may last only briefly, so it is sampled on every pass of the wait.
            downloaded = downloaded || model.downloadPercent == 100
            !model.busy
        }
        assertEquals("Trascrizione completata sul dispositivo · Audio dal link", model.status)
        assertTrue(model.transcript.isNotBlank())
        assertTrue(downloaded)
        assertEquals(listOf("speech.wav"), compose.activity.cacheDir.list()!!.filter { it.endsWith(".wav") })
    }

    @Test
    fun explainsBadLinks() {
        // A link without a scheme is refused at once, with no waiting.
        transcribeLink("www.example")
        assertEquals("Incolla un link web valido (https://…).", model.status)

        // No context matches this path, so the server answers 404.
        transcribeLink("http://127.0.0.1:${server.address.port}/missing.mp3")
        waitFor { !model.busy }
        assertTrue(model.status, model.status.startsWith("Non riesco a scaricare il contenuto da questo link."))
    }
}
