// Stand-in for ML Kit language identification (com.google.mlkit.nl.languageid), which is not
// served. Only the members the app calls; the detection is optimaize's language-detector.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.io.Closeable

object LanguageIdentification {
    fun getClient() = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() : Closeable {
    private val detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
        .withProfiles(LanguageProfileReader().readAllBuiltIn())
        .build()

    /** The detected language's tag, or "und" when the detector is unsure. */
    fun identifyLanguage(text: String): Task<String> {
        val found = detector.detect(CommonTextObjectFactories.forDetectingShortCleanText().forText(text))
        return Tasks.forResult(if (found.isPresent) found.get().language else "und")
    }

    override fun close() = Unit
}
