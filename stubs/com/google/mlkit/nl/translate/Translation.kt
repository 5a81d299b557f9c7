// Stand-in for ML Kit translation (com.google.mlkit.nl.translate), which is not served. Only the
// members the app calls; the translation is done by Debian's apertium, whose installed pairs are
// named by ISO 639-3 codes (eng-spa, spa-ita, ...).
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable
import java.io.File
import java.util.Locale

object TranslateLanguage {
    private val translated = ("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi hr ht hu id " +
        "is it ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh").split(' ')

    /** The tag when it names a language that can be translated, else null. */
    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in translated }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""

        fun setSourceLanguage(language: String) = apply { source = language }

        fun setTargetLanguage(language: String) = apply { target = language }

        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(options: TranslatorOptions) : Closeable {
    private val pair = listOf(options.sourceLanguage, options.targetLanguage)
        .joinToString("-") { Locale(it).isO3Language }

    /** Fails unless apertium has the pair installed: there is nothing to download. */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void?> = task {
        val installed = apertium(listOf("-l")).lines().map { it.trim() }
        check(pair in installed) { "Translation model $pair is not installed" }
        null
    }

    fun translate(text: String): Task<String> = task {
        val input = File.createTempFile("apertium-", ".txt")
        try {
            input.writeText(text)
            apertium(listOf("-u", pair, input.path)).trim()
        } finally {
            input.delete()
        }
    }

    override fun close() = Unit

    private fun <T> task(work: () -> T): Task<T> =
        try {
            Tasks.forResult(work())
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    private fun apertium(arguments: List<String>): String {
        val process = ProcessBuilder(listOf("apertium") + arguments)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "apertium ${arguments.joinToString(" ")} failed" }
        return output
    }
}
