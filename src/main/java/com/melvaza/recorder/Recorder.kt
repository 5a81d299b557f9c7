/*
 * Captures the microphone as 16 kHz mono 16-bit PCM into a WAV that decodeWaveFile can read back.
 * startRecording spawns a thread that loops in record while the volatile recording flag holds.
 * stopRecording clears the flag and joins that thread, so the header, written last, is complete
 * when it returns. A failure ends the thread and reaches onError on the recording thread.
 */
package com.melvaza.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val SAMPLE_RATE = 16000
private const val WAV_HEADER_BYTES = 44

/** Records the microphone as a 16 kHz mono 16-bit WAV on its own thread. */
class Recorder {
    @Volatile private var recording = false
    private var thread: Thread? = null

    fun startRecording(output: File, onError: (Exception) -> Unit) {
        recording = true
        thread = Thread {
            try {
                record(output)
            } catch (error: Exception) {
                recording = false
                onError(error)
            }
        }.apply { start() }
    }

    /** Waits, off the main thread, for the recording thread to finish the WAV. */
    suspend fun stopRecording() = withContext(Dispatchers.IO) {
        recording = false
        thread?.join()
        thread = null
    }

    // The screen asks for RECORD_AUDIO before it starts a recording.
    @SuppressLint("MissingPermission")
    private fun record(output: File) {
        // At least 3200 bytes, a tenth of a second at 32000 bytes per second; this also covers a
        // negative error code from getMinBufferSize.
        val bufferBytes = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SAMPLE_RATE / 5,
        )
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferBytes,
        )
        try {
            check(audioRecord.state == AudioRecord.STATE_INITIALIZED) { "Microfono non disponibile." }
            RandomAccessFile(output, "rw").use { file ->
                file.setLength(0)
                // 44 zero bytes hold the header's place until the data length is known.
                file.write(ByteArray(WAV_HEADER_BYTES))
                val samples = ShortArray(bufferBytes / 2)
                val bytes = ByteBuffer.allocate(bufferBytes).order(ByteOrder.LITTLE_ENDIAN)
                audioRecord.startRecording()
                while (recording) {
                    val read = audioRecord.read(samples, 0, samples.size)
                    // A negative read is an error code, and it ends the recording with the code in
                    // the message.
                    check(read >= 0) { "Lettura dal microfono non riuscita (codice $read)." }
                    bytes.clear()
                    bytes.asShortBuffer().put(samples, 0, read)
                    // Only read * 2 bytes are written, since read may return fewer samples than
                    // asked.
                    file.write(bytes.array(), 0, read * 2)
                }
                audioRecord.stop()
                writeHeader(file, (file.length() - WAV_HEADER_BYTES).toInt())
            }
        } finally {
            audioRecord.release()
        }
    }

    /**
     * For 32000 data bytes the RIFF size is 32036, the file size minus 8; the byte rate is 32000
     * and each frame takes 2 bytes.
     */
    private fun writeHeader(file: RandomAccessFile, dataBytes: Int) {
        val header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46464952).putInt(36 + dataBytes).putInt(0x45564157) // "RIFF", size, "WAVE"
            .putInt(0x20746d66).putInt(16).putShort(1).putShort(1) // "fmt ", PCM, mono
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .putInt(0x61746164).putInt(dataBytes) // "data"
        file.seek(0)
        file.write(header.array())
    }
}
