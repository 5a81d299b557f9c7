// Stand-in for youtubedl-android's FFmpeg module (com.yausername.ffmpeg): yt-dlp finds Debian's
// ffmpeg on the PATH, so there is nothing to unpack; init checks that it is there.
package com.yausername.ffmpeg

import android.content.Context
import java.io.File

object FFmpeg {
    fun getInstance() = this

    fun init(context: Context) {
        val found = System.getenv("PATH").orEmpty().split(':').any { File(it, "ffmpeg").canExecute() }
        check(found) { "ffmpeg not found" }
    }
}
