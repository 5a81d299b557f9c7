/*
 * Holds a block of float samples, its starting sample offset, and an optional total sample count.
 */
package com.melvaza.media

data class AudioChunk(
    val samples: FloatArray,
    val startSample: Long,
    val totalSamples: Long?
)
