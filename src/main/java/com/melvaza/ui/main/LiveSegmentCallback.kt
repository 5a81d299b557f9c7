/*
 * Builds a segment callback that appends each non-blank segment to liveParts as a timestamped
 * line.
 */
package com.melvaza.ui.main

internal fun liveSegmentCallback(
    liveParts: MutableList<String>,
    model: MainScreenViewModel,
): (Long, String) -> Unit = { segmentEndTimeCentiseconds, segmentText ->
    val clean = segmentText.trim()
    if (clean.isNotEmpty()) {
        liveParts += "[${model.formatTimestamp(segmentEndTimeCentiseconds)}] $clean"
        // Each segment republishes the entire joined list as the transcript.
        model.transcript = liveParts.joinToString("\n")
    }
}
