package com.melvaza

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.melvaza.ui.main.MainScreenViewModel
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Spoken English from espeak-ng: a 22.05 kHz mono 16-bit WAV. */
fun speechWav(file: File, text: String = "Hello world. This is a test of speech recognition."): File {
    check(ProcessBuilder("espeak-ng", "-w", file.path, text).start().waitFor() == 0)
    return file
}

/** Starts MainActivity for each test, once androidx has forgotten the earlier tests. */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityTest {
    @get:Rule(order = 0)
    val statics = FreshAndroidxStatics()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The view model that the screen uses. */
    val model get() = ViewModelProvider(compose.activity)[MainScreenViewModel::class.java]
}

/** A model file of the expected size, so no download is needed; the engine only checks it exists. */
fun installModel(model: MainScreenViewModel, filename: String = "ggml-small.bin", size: Long = 487601967) {
    RandomAccessFile(File(model.app.filesDir, "models/$filename"), "rw").use { it.setLength(size) }
}

/**
 * Robolectric gives each test a new Application with new folders, while androidx keeps the first
 * test's in statics: FileProvider its roots, AndroidViewModelFactory its Application. A rule that
 * runs before the activity starts.
 */
class FreshAndroidxStatics : ExternalResource() {
    override fun before() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Runs the main looper until the condition holds. */
fun waitFor(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The HTTPS server that the hosts file and the trust store put behind huggingface.co and updates.example. */
object TestHttpsServer {
    @Volatile var handler: (HttpExchange) -> Unit = { it.sendResponseHeaders(404, -1) }
    val requests = CopyOnWriteArrayList<String>()

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("target/test-tls.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        // The default provider, Conscrypt under Robolectric, as the client uses.
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                requests += "${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Range").orEmpty()}"
                exchange.use(handler)
            }
            start()
        }
    }
}
