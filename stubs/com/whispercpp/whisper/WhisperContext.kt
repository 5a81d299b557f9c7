// Stand-in for whisper.cpp's Android library (com.whispercpp.whisper), whose native engine is not
// served. Only the members the app calls. Recognition is handed to Debian's pocketsphinx
// (pocketsphinx_continuous with the pocketsphinx-en-us model), so every language is heard as
// English; the model file is only checked to exist.
package com.whispercpp.whisper

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WhisperTranscriptionCancelled : Exception("Transcription aborted")

class WhisperContext private constructor() {
    @Volatile private var abortRequested = false
    @Volatile private var process: Process? = null

    companion object {
        /** Nothing native to load: pocketsphinx runs as its own program. */
        fun initializeBackends(nativeLibraryDir: String?) = Unit

        fun createContextFromFile(path: String): WhisperContext {
            require(File(path).isFile) { "Model file not found: $path" }
            return WhisperContext()
        }
    }

    /**
     * This stub never reads translate, speedUp or processors. whisper.cpp can turn speech into
     * English text and splits its work over the given number of threads. Here onProgress gets each
     * utterance's end as a share of the audio, at 160 samples per centisecond, then 100.
     */
    suspend fun transcribeData(
        data: FloatArray,
        printTimestamp: Boolean,
        lang: String,
        translate: Boolean,
        speedUp: Boolean,
        processors: Int,
        onProgress: (Int) -> Unit,
        onSegment: (Long, String) -> Unit,
    ): String {
        abortRequested = false
        return withContext(Dispatchers.IO) {
            val wav = File.createTempFile("whisper-", ".wav")
            try {
                writeWav(wav, data)
                val started = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-time", "yes")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                process = started
                if (abortRequested) started.destroy()
                val totalCentiseconds = maxOf(data.size / 160L, 1L)
                val lines = mutableListOf<String>()
                var text = ""
                var start = "0"
                // Each utterance prints its text, then one "word start end probability" line per
                // word, from "<s>" to "</s>".
                started.inputStream.bufferedReader().forEachLine { line ->
                    val fields = line.trim().split(Regex("\\s+"))
                    val timed = fields.size == 4 && fields.drop(1).all { it.toDoubleOrNull() != null }
                    if (!timed) {
                        text = line.trim()
                    } else if (fields[0] == "<s>") {
                        start = fields[1]
                    } else if (fields[0] == "</s>" && text.isNotEmpty()) {
                        val end = (fields[2].toDouble() * 100).toLong()
                        lines += if (printTimestamp) "[${timestamp(start)} --> ${timestamp(fields[2])}]  $text" else text
                        onSegment(end, text)
                        onProgress((end * 100 / totalCentiseconds).toInt())
                        text = ""
                    }
                }
                val exit = started.waitFor()
                if (abortRequested) throw WhisperTranscriptionCancelled()
                check(exit == 0) { "pocketsphinx_continuous failed ($exit)" }
                onProgress(100)
                lines.joinToString("\n")
            } finally {
                process = null
                wav.delete()
            }
        }
    }

    fun requestTranscriptionAbort() {
        abortRequested = true
        process?.destroy()
    }

    suspend fun release() = requestTranscriptionAbort()

    private fun timestamp(seconds: String): String {
        val millis = (seconds.toDouble() * 1000).toLong()
        return "%02d:%02d:%02d.%03d".format(millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000)
    }

    private fun writeWav(file: File, samples: FloatArray) {
        val bytes = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46464952).putInt(36 + samples.size * 2).putInt(0x45564157) // "RIFF", size, "WAVE"
            .putInt(0x20746d66).putInt(16).putShort(1).putShort(1) // "fmt ", PCM, mono
            .putInt(16000).putInt(32000).putShort(2).putShort(16)
            .putInt(0x61746164).putInt(samples.size * 2) // "data"
        samples.forEach { bytes.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        file.writeBytes(bytes.array())
    }
}
