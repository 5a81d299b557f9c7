// Stand-in for youtubedl-android (com.yausername.youtubedl_android), whose Android builds of Python
// and ffmpeg can't run on this host. Only the members the app calls. The work goes to Debian's
// yt-dlp (or the release an update put in the app's no-backup folder) and ffmpeg as processes.
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.net.URL
import org.json.JSONObject

class YoutubeDLRequest(private val url: String) {
    private val options = mutableListOf<String>()

    fun addOption(name: String) = apply { options += name }

    fun addOption(name: String, value: String) = apply { options += listOf(name, value) }

    internal fun arguments() = options + url
}

object YoutubeDL {
    enum class UpdateChannel(val apiUrl: String) {
        STABLE("https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest"),
        NIGHTLY("https://api.github.com/repos/yt-dlp/yt-dlp-nightly-builds/releases/latest"),
    }

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val progressLine = Regex("""\[download]\s+([\d.]+)%.*?(?:ETA\s+(?:(\d+):)?(\d+):(\d+))?""")
    private var program = "yt-dlp"

    fun getInstance() = this

    fun init(context: Context) {
        program = updatedProgram(context).takeIf { it.canExecute() }?.path ?: "yt-dlp"
    }

    fun versionName(context: Context): String? =
        runCatching { run(listOf("--version")).trim().ifEmpty { null } }.getOrNull()

    /** Installs the channel's latest release for this app unless it is the version that runs now. */
    fun updateYoutubeDL(context: Context, channel: UpdateChannel): UpdateStatus? {
        val release = JSONObject(URL(channel.apiUrl).readText())
        if (release.getString("tag_name") == versionName(context)) return UpdateStatus.ALREADY_UP_TO_DATE
        val assets = release.getJSONArray("assets")
        val asset = (0 until assets.length()).map { assets.getJSONObject(it) }.first { it.getString("name") == "yt-dlp" }
        val target = updatedProgram(context)
        val partial = File(target.path + ".part")
        URL(asset.getString("browser_download_url")).openStream().use { input ->
            partial.outputStream().use { input.copyTo(it) }
        }
        check(partial.setExecutable(true) && partial.renameTo(target)) { "Cannot install yt-dlp update" }
        program = target.path
        return UpdateStatus.DONE
    }

    /** Runs yt-dlp with the request's options; the callback gets (percent, eta seconds, line). */
    fun execute(request: YoutubeDLRequest, processId: String?, callback: ((Float, Long, String) -> Unit)?): String =
        run(listOf("--newline") + request.arguments()) { line ->
            progressLine.find(line)?.let { match ->
                val (_, hours, minutes, seconds) = match.destructured
                val eta = (hours.toLongOrNull() ?: 0) * 3600 + (minutes.toLongOrNull() ?: 0) * 60 + (seconds.toLongOrNull() ?: 0)
                callback?.invoke(match.groupValues[1].toFloat(), eta, line)
            }
        }

    private fun updatedProgram(context: Context) = File(context.noBackupFilesDir, "yt-dlp")

    private fun run(arguments: List<String>, onLine: (String) -> Unit = {}): String {
        val errors = File.createTempFile("yt-dlp-", ".err")
        try {
            val process = ProcessBuilder(listOf(program) + arguments).redirectError(errors).start()
            val output = StringBuilder()
            process.inputStream.bufferedReader().forEachLine { line ->
                output.appendLine(line)
                onLine(line)
            }
            if (process.waitFor() != 0) throw IllegalStateException(errors.readText().trim())
            return output.toString()
        } finally {
            errors.delete()
        }
    }
}
