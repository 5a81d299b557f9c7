/*
 * Suspends until the translator's model is on the device, downloading it under default conditions.
 */
package com.melvaza.ui.main

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translator
import kotlinx.coroutines.tasks.await

internal suspend fun downloadTranslationModel(
    translator: Translator,
) {
    translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
}
