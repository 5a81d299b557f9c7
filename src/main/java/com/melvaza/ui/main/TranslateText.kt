/*
 * Translates the full current transcript. If the ML Kit task fails, await rethrows the failure.
 */
package com.melvaza.ui.main

import com.google.mlkit.nl.translate.Translator
import kotlinx.coroutines.tasks.await

internal suspend fun translateText(
    translator: Translator,
    model: MainScreenViewModel,
): String {
    return translator.translate(model.transcript).await()
}
