/*
 * Suspending helper that frees a WhisperContext by calling its release.
 */
package com.melvaza.ui.main

import com.whispercpp.whisper.WhisperContext

internal suspend fun WhisperContext.releaseWhisperContext() {
    release()
}
