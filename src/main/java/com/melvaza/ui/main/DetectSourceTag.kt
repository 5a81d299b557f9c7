/*
 * Returns the translation source tag. This is the chosen language's code, or one that ML Kit
 * identifies from the transcript's first 1000 characters.
 */
package com.melvaza.ui.main

import com.google.mlkit.nl.languageid.LanguageIdentification
import kotlinx.coroutines.tasks.await

internal suspend fun detectSourceTag(model: MainScreenViewModel): String {
    if (model.selectedLanguage != "Rilevamento automatico") return model.languageCode(model.selectedLanguage)
    return LanguageIdentification.getClient().use { client ->
        client.identifyLanguage(model.transcript.take(1000)).await()
    }
}
