/*
 * Passes YoutubeDL progress to the view model as a whole percentage clamped to 0–100, so 42.7
 * becomes 42; the ETA and the output line are ignored.
 */
package com.melvaza.ui.main

internal class DownloadProgressListener(
    private val model: MainScreenViewModel,
) : (Float, Long, String) -> Unit {
    override fun invoke(
        progress: Float,
        etaSeconds: Long,
        line: String,
    ) {
        model.downloadPercent = progress.toInt().coerceIn(0, 100)
    }
}
