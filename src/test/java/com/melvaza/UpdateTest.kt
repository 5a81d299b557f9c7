/*
 * Robolectric tests of the update flow. offer makes the test HTTPS server answer .json paths with
 * a manifest and every other path with an APK that aapt builds from the app's own manifest and
 * resources. Each test then starts MainActivity and clicks through the dialogs that follow.
 * UpdateManager's private statics are read or reset by reflection, so each test begins with no
 * version prompted, and after each test the server answers 404.
 */
package com.melvaza

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.melvaza.updates.UpdateManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val statics = FreshAndroidxStatics()

    /** The app's own manifest and resources, packaged by aapt as version 18. */
    private val apk = File("target/update-18.apk").apply {
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "18", "--replace-version", "-F", path,
        )
        check(aapt.start().waitFor() == 0)
    }

    private fun offer(versionCode: Int, sha256: String) {
        // APK_PREFIX is read as a static field, hence get(null), and the manifest's APK URL is
        // built on it.
        val prefix = UpdateManager::class.java.getDeclaredField("APK_PREFIX").apply { isAccessible = true }.get(null)
        val manifest = JSONObject().put("versionCode", versionCode).put("versionName", "2.0").put("sha256", sha256)
            .put("apkUrl", "$prefix-2.0.apk").toString()
        // Each test is a new start of the app, which has offered nothing yet.
        UpdateManager::class.java.getDeclaredField("promptedVersion").apply { isAccessible = true }.set(null, 0)
        TestHttpsServer.requests.clear()
        TestHttpsServer.handler = { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".json")) manifest.toByteArray() else apk.readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    @After
    fun stopOffering() {
        // A length of -1 sends the 404 with no body, so no request after a test gets a manifest or
        // an APK.
        TestHttpsServer.handler = { it.sendResponseHeaders(404, -1) }
    }

    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Polls until the newest alert dialog's positive button carries the given label, then returns
     * that dialog.
     */
    private fun dialog(button: String): AlertDialog {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == button }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Lowercase hex, two digits per byte, so 64 characters like the manifest's sha256.
     */
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun installsVerifiedUpdateAfterPermission() {
        // Offers version 18, the same code aapt stamped into the APK, with the file's real digest.
        offer(18, sha256(apk))
        val activity = start()
        val offered = dialog("Scarica")
        assertTrue(shadowOf(offered).title.endsWith(" 2.0 disponibile"))
        offered.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Installs are not allowed yet, so a dialog offers the unknown-sources settings; idling
        // the main looper lets that started activity be recorded.
        dialog("Apri impostazioni").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val permission = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // With installs now allowed, RESULT_OK leads to an ACTION_VIEW of the APK through a
        // content URI whose authority ends in .updateapk.
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("${activity.packageName}.updateapk", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun screenClosedDuringDownloadGetsNoInstallDialog() {
        offer(18, sha256(apk))
        val serve = TestHttpsServer.handler
        val release = CountDownLatch(1)
        // Holds each .apk request until release opens, then hands it to the handler offer set, so
        // the download is still running when the screen is destroyed.
        TestHttpsServer.handler = { exchange -> if (exchange.requestURI.path.endsWith(".apk")) release.await(); serve(exchange) }
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(screen.get().packageManager).setCanRequestPackageInstalls(false)
        val downloading = UpdateManager::class.java.getDeclaredField("downloading").apply { isAccessible = true }
        dialog("Scarica").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { downloading.get(null) == true }
        screen.pause().stop().destroy()
        release.countDown()
        waitFor { downloading.get(null) == false }
        // The progress dialog is still the latest, so finishing the download after destroy opened
        // no permission or install dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() is ProgressDialog)
    }

    @Test
    fun wrongHashFails() {
        offer(19, "0".repeat(64))
        start()
        dialog("Scarica").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Aggiornamento non riuscito", shadowOf(dialog("OK")).title)
    }

    @Test
    fun nothingNewerAndNoSecondCheckWithinSixHours() {
        offer(17, sha256(apk))
        val activity = start()
        waitFor { activity.getSharedPreferences("updates", 0).contains("last_check") }
        // Gives a late dialog time to be posted and shown before asserting that there is none.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        start()
        // The second start sent no request; the single one recorded is the first start's manifest
        // fetch.
        assertEquals(1, TestHttpsServer.requests.size)
    }
}
