/*
 * Turns audio into 16 kHz mono floats in [-1, 1) by two routes that end in toMono16k.
 * decodeWaveFile walks the chunks of a 16-bit PCM WAV by hand, while decodeMedia lets
 * MediaExtractor and MediaCodec decode any audio track to 16-bit PCM. Both pass interleaved
 * shorts, a channel count and a rate to toMono16k, which averages the channels and resamples
 * linearly.
 */
package com.melvaza.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val TARGET_RATE = 16000

/** Reads a RIFF WAV of 16-bit PCM as 16 kHz mono samples; any other file throws. */
fun decodeWaveFile(file: File): FloatArray {
    val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // These are the constants Recorder.writeHeader writes as RIFF and WAVE; the RIFF size between
    // them is ignored.
    require(wav.limit() >= 12 && wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) { "Not a RIFF WAV file" }
    var format = 0
    var channels = 0
    var rate = 0
    var bits = 0
    // Chunks start after the 12-byte RIFF header, and each chunk's 8-byte id and size come before
    // its body, so a chunk at 12 has its body at 20.
    var position = 12L
    while (position + 8 <= wav.limit()) {
        val body = position.toInt() + 8
        val size = wav.getInt(body - 4).toLong() and 0xffffffffL
        when (wav.getInt(body - 8)) {
            0x20746d66 -> { // "fmt "
                format = wav.getShort(body).toInt()
                channels = wav.getShort(body + 2).toInt()
                rate = wav.getInt(body + 4)
                bits = wav.getShort(body + 14).toInt()
            }
            0x61746164 -> { // "data"
                // A data chunk met before fmt fails here, since format is still 0.
                require(format == 1 && bits == 16 && channels > 0 && rate > 0) { "Unsupported WAV encoding" }
                // A size past the end of the file is cut to the bytes present, and an odd last
                // byte is dropped by the division.
                val end = minOf(wav.limit().toLong(), body + size).toInt()
                return toMono16k(ShortArray((end - body) / 2) { wav.getShort(body + it * 2) }, channels, rate)
            }
        }
        // Odd-sized chunks carry one pad byte, so a 16-byte fmt chunk at 12 puts the next chunk at
        // 12 + 8 + 16 = 36.
        position = body + size + (size and 1)
    }
    error("WAV without data")
}

/** Decodes the first audio track of any audio or video file to 16 kHz mono samples. */
fun decodeMedia(file: File): FloatArray {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(file.absolutePath)
        // Only the first audio/ track is decoded, and a file with none gives an empty array, not
        // an error.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return FloatArray(0)
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        val pcm = ByteArrayOutputStream()
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(input)!!, 0)
                        // A negative size marks the end of the track, and an empty buffer carrying
                        // the end-of-stream flag tells the codec to flush its last output.
                        inputDone = size < 0
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        codec.queueInputBuffer(input, 0, maxOf(size, 0), extractor.sampleTime, flags)
                        extractor.advance()
                    }
                }
                val output = codec.dequeueOutputBuffer(info, 10_000)
                // The decoder's output format can differ from the container's, so the channels and
                // rate used for mixing are taken from it.
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                } else if (output >= 0) {
                    val chunk = ByteArray(info.size)
                    codec.getOutputBuffer(output)!!.apply { position(info.offset) }.get(chunk)
                    pcm.write(chunk)
                    codec.releaseOutputBuffer(output, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            codec.release()
        }
        val shorts = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return toMono16k(ShortArray(shorts.remaining()).also { shorts.get(it) }, channels, rate)
    } finally {
        extractor.release()
    }
}

/** Mixes interleaved 16-bit frames to mono and resamples them linearly to 16 kHz. */
private fun toMono16k(samples: ShortArray, channels: Int, rate: Int): FloatArray {
    val frames = samples.size / channels
    val mono = FloatArray(frames) { frame ->
        (0 until channels).sumOf { samples[frame * channels + it].toInt() } / (channels * 32768f)
    }
    if (rate == TARGET_RATE) return mono
    // At 22050 Hz, 22050 frames give 16000 outputs; output 1 reads position 1.378, blending 62% of
    // mono[1] with 38% of mono[2].
    return FloatArray((frames.toLong() * TARGET_RATE / rate).toInt()) { i ->
        val position = i.toDouble() * rate / TARGET_RATE
        val index = position.toInt()
        val next = mono[minOf(index + 1, frames - 1)]
        mono[index] + (next - mono[index]) * (position - index).toFloat()
    }
}
