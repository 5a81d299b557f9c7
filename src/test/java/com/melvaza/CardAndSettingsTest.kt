/*
 * Checks the result card's copy, share and clear buttons. It also checks that picker choices and
 * music mode persist: a second MainScreenViewModel on the same Application must load what the
 * first stored, and an outdated model label must load as its current one.
 */
package com.melvaza

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melvaza.ui.main.MainScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CardAndSettingsTest : MainActivityTest() {
    /**
     * Pickers are found by their label prefix as a substring and options by exact text, each
     * scrolled into view first because the column scrolls.
     */
    private fun choose(picker: String, option: String) {
        compose.onNodeWithText(picker, substring = true).performScrollTo().performClick()
        compose.onNodeWithText(option).performScrollTo().performClick()
    }

    @Test
    fun copySharesAndClears() {
        model.transcript = "Buongiorno a tutti"
        compose.onNodeWithText(" Copia").performScrollTo().performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals("Buongiorno a tutti", clipboard!!.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText(" Condividi").performClick()
        // Sharing goes through a chooser whose EXTRA_INTENT carries the send intent, with the
        // transcript as EXTRA_TEXT.
        val chooser = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Buongiorno a tutti", send.getStringExtra(Intent.EXTRA_TEXT))

        compose.onNodeWithText(" Svuota").performClick()
        assertEquals("", model.transcript)
        assertEquals("Trascrizione cancellata.", model.status)
    }

    @Test
    fun pickersAreStoredAndRestored() {
        choose("Modello:", "Tiny · più veloce")
        choose("Decodifica:", "Massima qualità")
        choose("Lingua parlata:", "English")
        choose("Traduzione:", "Español")
        // A fresh view model can only know what was stored, so this shows the four choices
        // persist.
        val restarted = MainScreenViewModel(model.app)
        assertEquals(
            listOf("Tiny · più veloce", "Massima qualità", "English", "Español"),
            listOf(restarted.selectedModel, restarted.decodingMode, restarted.selectedLanguage, restarted.translationLanguage),
        )
    }

    @Test
    fun musicModeSwitchesModelAndOldLabelMigrates() {
        // The music switch is the only toggleable node; turning it on selects Large v3 Turbo and
        // Italian, and turning it off selects Small.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals("Large v3 Turbo · musica", model.selectedModel)
        assertEquals("Italiano", model.selectedLanguage)
        assertEquals("Large v3 Turbo · musica", MainScreenViewModel(model.app).selectedModel)
        compose.onNode(isToggleable()).performClick()
        assertEquals("Small · qualità elevata", model.selectedModel)

        // Storing an outdated label and reloading yields the current Base label.
        model.setModel("Base · più accurato")
        assertEquals("Base · bilanciato", MainScreenViewModel(model.app).selectedModel)
    }
}
