/*
 * Shows the exception's localized message in status, or a fixed fallback when it has none.
 */
package com.melvaza.ui.main

internal fun MainScreenViewModel.setModelUnavailableStatus(e: Exception) {
    status = e.localizedMessage ?: "Motore di trascrizione non disponibile."
}
