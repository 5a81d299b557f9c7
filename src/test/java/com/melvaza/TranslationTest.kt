/*
 * Drives translation through the screen. Each case sets the transcript, picks a target and presses
 * the translate button, then waits until the model is idle and checks the status and translated
 * text. The cases cover a Spanish translation, a same-language copy, a missing pair and text in no
 * recognised language.
 */
package com.melvaza

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TranslationTest : MainActivityTest() {
    /**
     * Every call asserts that progress reads 0 right after the click and is null once busy clears,
     * whether the translation succeeds or fails.
     */
    private fun translate(target: String, text: String = "The weather is very good today and the children are playing in the garden.") {
        model.transcript = text
        model.updateTranslationLanguage(target)
        compose.onNodeWithText(" Traduci").performScrollTo().performClick()
        assertEquals(0, model.translationPercent)
        waitFor { !model.busy }
        assertNull(model.translationPercent)
    }

    @Test
    fun translatesDetectedEnglishToSpanish() {
        translate("Español")
        assertEquals("Traduzione completata sul dispositivo.", model.status)
        assertTrue(model.translatedTranscript, "niños" in model.translatedTranscript)
    }

    @Test
    fun sameLanguageIsCopiedAndUnknownOrMissingPairFails() {
        translate("English")
        assertEquals("Il testo è già in English.", model.status)
        assertEquals(model.transcript, model.translatedTranscript)

        // The default sentence is detected as English, so this asks for the eng-ita pair; busy
        // must still clear after that failure.
        translate("Italiano")
        assertEquals("Translation model eng-ita is not installed", model.status)
        assertFalse(model.busy)

        translate("Español", "12345 67890")
        assertEquals("Lingua del testo non riconosciuta. Seleziona la lingua parlata prima di trascrivere.", model.status)
    }
}
