/*
 * Builds a progress callback that clamps the percent to 0–100 (for example, 120 becomes 100) for
 * both fields.
 */
package com.melvaza.ui.main

internal fun transcriptionProgressCallback(
    model: MainScreenViewModel,
    mode: String,
): (Int) -> Unit = { percent ->
    model.transcriptionPercent = percent.coerceIn(0, 100)
    model.status = "Trascrizione locale ($mode) · ${percent.coerceIn(0, 100)}%"
}
