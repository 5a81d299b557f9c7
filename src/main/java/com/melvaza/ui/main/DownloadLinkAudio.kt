/*
 * Downloads a link's audio with YoutubeDL into the app cache as a 16 kHz, mono, 16-bit PCM WAV,
 * sending progress to the view model. It then finds the resulting file by the name prefix of this
 * call and returns it.
 */
package com.melvaza.ui.main

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File

internal fun MainScreenViewModel.downloadLinkAudio(url: String): File {
    // The millisecond timestamp sets this call's prefix apart from earlier downloads, and the
    // downloader fills in %(ext)s.
    val outputTemplate = File(app.cacheDir, "gurutranscribe-link-${System.currentTimeMillis()}.%(ext)s")
    val request =
        YoutubeDLRequest(url).apply {
            addOption("--no-playlist")
            addOption("--no-part")
            addOption("--no-warnings")
            addOption("-f", "bestaudio/best")
            addOption("-x")
            addOption("--audio-format", "wav")
            addOption(
                "--postprocessor-args",
                "ExtractAudio+ffmpeg_o:-ar 16000 -ac 1 -c:a pcm_s16le",
            )
            addOption("-o", outputTemplate.absolutePath)
        }
    YoutubeDL.getInstance().execute(request, null, DownloadProgressListener(this))
    // Only non-empty .wav files carrying this call's prefix count, and the newest of them wins; if
    // none is found, an IllegalStateException is thrown.
    return app.cacheDir.listFiles()
        ?.filter { it.name.startsWith(outputTemplate.nameWithoutExtension) && it.length() > 0L && it.extension.equals("wav", ignoreCase = true) }
        ?.maxByOrNull { it.lastModified() }
        ?: throw IllegalStateException("FFmpeg non ha prodotto il WAV necessario per decodificare l'audio del link.")
}
