/*
 * Checks decodeWaveFile on WAV files built here with a 44-byte header and little-endian 16-bit
 * samples. Stereo must be averaged to mono and brought to 16 kHz, while 8-bit audio or an empty
 * file must throw IllegalArgumentException.
 */
package com.melvaza.media

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WaveFileTest {
    /**
     * The data size counts two bytes per sample whatever bits says; byte rate and block align
     * follow channels and bits.
     */
    private fun wav(channels: Int, rate: Int, bits: Int, samples: ShortArray): File {
        val data = samples.size * 2
        val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46464952).putInt(36 + data).putInt(0x45564157)
            .putInt(0x20746d66).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(rate).putInt(rate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
            .putInt(0x61746164).putInt(data)
        samples.forEach { bytes.putShort(it) }
        return File.createTempFile("wave", ".wav").apply { writeBytes(bytes.array()) }
    }

    @Test
    fun stereoIsMixedAndResampledTo16kHz() {
        // Two 8 kHz stereo frames, (0.5, 0) and (0.5, 0.5) of full scale, mix to 0.25 and 0.5.
        val samples = decodeWaveFile(wav(2, 8000, 16, shortArrayOf(16384, 0, 16384, 16384)))
        // Doubling 8 kHz to 16 kHz puts 0.375, the midpoint of 0.25 and 0.5, between them and
        // repeats the last value 0.5.
        assertArrayEquals(floatArrayOf(0.25f, 0.375f, 0.5f, 0.5f), samples, 1e-6f)
    }

    @Test
    fun otherEncodingsAreRefusedForTheMediaDecoder() {
        assertThrows(IllegalArgumentException::class.java) { decodeWaveFile(wav(1, 16000, 8, shortArrayOf(1, 2))) }
        // createTempFile leaves a zero-length file, with no header at all.
        assertThrows(IllegalArgumentException::class.java) { decodeWaveFile(File.createTempFile("empty", ".wav")) }
    }
}
