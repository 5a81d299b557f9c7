/*
 * Renders the whole screen on a tall 400 by 1100 dp display with native graphics and saves it as
 * target/screen.png. It then scrolls to every control by its text, failing if any is missing.
 */
package com.melvaza

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app; `mvn test -Dtest=StartTest` is also the README's start command. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
class StartTest : MainActivityTest() {
    @Test
    fun showsEveryControlAndWritesTheScreen() {
        val screen = compose.onRoot().captureToImage().asAndroidBitmap()
        // PNG is lossless, so the quality value 100 has no effect.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker texts also pin the defaults: Small model, balanced decoding, automatic
        // detection and no translation.
        listOf(
            "Apri un file audio o video", "Link web", "Trascrivi il link", "Dettatura",
            "Modello: Small · qualità elevata", "Decodifica: Bilanciata", "Lingua parlata: Rilevamento automatico",
            "Traduzione: Nessuna", "Modalità musica", "Svuota", "Copia", "Condividi",
        ).forEach { compose.onNodeWithText(it, substring = true).performScrollTo() }
        compose.onNode(isToggleable()).performScrollTo()
    }
}
