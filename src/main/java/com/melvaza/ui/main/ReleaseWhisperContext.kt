package com.melvaza.ui.main

import com.whispercpp.whisper.WhisperContext

/**
 * Suspending, so it can only be called from a coroutine.
 */
private suspend fun WhisperContext.releaseWhisperContext() {
    release()
}
