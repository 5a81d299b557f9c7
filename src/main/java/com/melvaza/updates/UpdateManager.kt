/*
 * Checks a remote JSON manifest for a newer build of the app, downloads the matching APK into the
 * cache, verifies it and hands it to the system installer. check reads the manifest on a worker
 * thread, throttled by a timestamp in the "updates" preferences, and shows a dialog whose positive
 * button calls download. download streams into a partial file, checks its SHA-256, package name
 * and version code, renames it, then calls installDownloaded. installDownloaded either opens the
 * unknown-sources settings screen or starts the installer through a FileProvider URI, and
 * onActivityResult calls it again when that screen returns. The volatile flags stop a check from
 * starting while another check or a download runs.
 */
package com.melvaza.updates

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object UpdateManager {
    private const val HOST = "updates.example"
    private const val MANIFEST = "https://$HOST/files/gurutranscribe-version.json"
    private const val APK_PREFIX = "https://$HOST/files/GuruTranscribe"
    /**
     * Six hours: 6 * 60 * 60 * 1000 = 21,600,000 ms between automatic checks.
     */
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    private const val REQUEST_INSTALL_PERMISSION = 907

    /**
     * Both flags are set on the calling thread and cleared only in the worker thread's finally
     * block.
     */
    @Volatile private var checking = false
    @Volatile private var downloading = false
    /**
     * Holds the last version offered in this process, so automatic checks do not offer the same
     * version twice; manual checks ignore it.
     */
    @Volatile private var promptedVersion = 0

    fun check(activity: Activity, manual: Boolean) {
        if (checking || downloading || activity.isFinishing || activity.isDestroyed) return
        val now = System.currentTimeMillis()
        val prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE)
        // Manual checks skip the interval. On first run last_check defaults to 0, so any automatic
        // check passes.
        if (!manual && now - prefs.getLong("last_check", 0) < CHECK_INTERVAL_MS) return
        // The flag is set before the thread starts, so a second call on the same thread returns at
        // the guard above.
        checking = true
        Thread {
            try {
                // The timestamp query parameter and the no-cache header in open keep a cached
                // manifest from being returned; open throws on any status other than 200.
                val connection = open("$MANIFEST?t=$now")
                val bytes = try { connection.inputStream.use { it.readBytes() } } finally { connection.disconnect() }
                // Manifests over 16 KiB (16,384 bytes) are rejected. Like the require checks
                // below, this throws into the catch block.
                require(bytes.size <= 16 * 1024) { "Manifest aggiornamento troppo grande" }
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                var latest = root.getInt("versionCode")
                var url = root.getString("apkUrl")
                var sha = root.getString("sha256").lowercase(Locale.ROOT)
                val variants = root.optJSONObject("apkVariants")
                // The first ABI in the device's preference order that has a variant overrides the
                // root URL and hash. With [arm64-v8a, armeabi-v7a] and only armeabi-v7a listed,
                // armeabi-v7a is used. A variant without versionCode keeps the root value.
                for (abi in Build.SUPPORTED_ABIS) {
                    val variant = variants?.optJSONObject(abi) ?: continue
                    url = variant.getString("apkUrl")
                    sha = variant.getString("sha256").lowercase(Locale.ROOT)
                    latest = variant.optInt("versionCode", latest)
                    break
                }
                val name = root.getString("versionName")
                require(latest > 0 && name.length <= 32)
                require(url.startsWith(APK_PREFIX) && url.endsWith(".apk"))
                require(sha.matches(Regex("[0-9a-f]{64}")))
                val installed = installedVersion(activity)
                // The timestamp is saved only after the manifest has passed validation. A failed
                // check leaves the old value, so the next automatic check tries again.
                activity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("last_check", now).apply()
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    // The Int from the manifest is compared with the installed Long version code.
                    if (latest > installed && (manual || promptedVersion != latest)) {
                        promptedVersion = latest
                        AlertDialog.Builder(activity)
                            .setTitle("GuruTranscribe $name disponibile")
                            .setMessage("Vuoi scaricare l'aggiornamento e avviare l'installazione?")
                            .setPositiveButton("Scarica") { _, _ -> download(activity, latest, sha, url) }
                            .setNegativeButton("Più tardi", null)
                            .show()
                    } else if (manual) AlertDialog.Builder(activity).setMessage("GuruTranscribe è già aggiornato.").setPositiveButton("OK", null).show()
                }
            } catch (_: Exception) {
                // Failures during automatic checks are silent.
                if (manual) activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) Toast.makeText(activity, "Impossibile controllare gli aggiornamenti. Riprova più tardi.", Toast.LENGTH_LONG).show() }
            } finally {
                checking = false
            }
        }.start()
    }

    // Only HTTPS requests to the update host are allowed, without following redirects.
    private fun open(address: String): HttpURLConnection {
        val url = URL(address)
        // The host is checked before any connection is opened, so each download URL is also
        // limited to this host.
        require(url.protocol == "https" && url.host == HOST) { "Host aggiornamenti non valido" }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 20000
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.instanceFollowRedirects = false
        // Reading responseCode sends the request. With redirects off, a 3xx response is not 200
        // and is treated as an error.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IllegalStateException("HTTP aggiornamento non riuscito")
        }
        return connection
    }

    private fun installedVersion(activity: Activity): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Called from the dialog button on the UI thread, so the progress dialog is created there
     * before the worker starts.
     */
    private fun download(activity: Activity, version: Int, expectedHash: String, url: String) {
        if (downloading) return
        downloading = true
        val progress = ProgressDialog(activity).apply {
            setMessage("Download aggiornamento…")
            isIndeterminate = true
            setCancelable(false)
            show()
        }
        Thread {
            val targetDir = File(activity.cacheDir, "updates")
            val target = File(targetDir, "GuruTranscribe.apk")
            val partial = File(targetDir, "GuruTranscribe.part.apk")
            try {
                check(targetDir.exists() || targetDir.mkdirs()) { "Cache aggiornamenti non disponibile" }
                // The URL already passed the APK_PREFIX and .apk checks in check; the version is
                // added as a query parameter.
                val connection = open("$url?v=$version")
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    var written = 0L
                    connection.inputStream.use { input -> FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // The limit is checked after each chunk and before it is written or
                            // hashed: 400 MiB = 419,430,400 bytes.
                            check(written <= 400L * 1024 * 1024) { "APK troppo grande" }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        // Syncing flushes the data to storage before the file is inspected and
                        // renamed.
                        output.fd.sync()
                    }}
                } finally {
                    connection.disconnect()
                }
                // Each signed byte formats as two unsigned hex digits, for example -1 gives "ff".
                // The result is lowercase, which matches the lowercased manifest hash.
                val actual = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
                check(actual == expectedHash) { "Hash APK non valido" }
                @Suppress("DEPRECATION")
                val archive = activity.packageManager.getPackageArchiveInfo(partial.absolutePath, 0)
                // An unparseable archive gives a null archive and version 0, so the check below
                // fails.
                val archiveVersion = archive?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() } ?: 0L
                check(archive?.packageName == activity.packageName && archiveVersion == version.toLong()) { "APK non valido" }
                // Only a fully verified file replaces the target, so installDownloaded never sees
                // the partial file.
                if (target.exists()) check(target.delete()) { "Cache occupata" }
                check(partial.renameTo(target)) { "Download incompleto" }
                activity.runOnUiThread {
                    // A closed screen has no window left for either dialog.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    progress.dismiss()
                    installDownloaded(activity)
                }
            } catch (_: Exception) {
                // Any failure removes the partial file; a previously verified target is left in
                // place.
                partial.delete()
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    progress.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("Aggiornamento non riuscito")
                        .setMessage("Non è stato possibile verificare l'APK. Controlla la connessione e riprova.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            } finally {
                downloading = false
            }
        }.start()
    }

    fun installDownloaded(activity: Activity) {
        // The path matches the target written by download.
        val target = File(activity.cacheDir, "updates/GuruTranscribe.apk")
        // With nothing downloaded it returns silently, so callers can invoke it at any time.
        if (!target.isFile) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setMessage("Per installare l'aggiornamento, consenti a GuruTranscribe di installare app da questa fonte. Poi torna qui.")
                .setPositiveButton("Apri impostazioni") { _, _ -> activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")), REQUEST_INSTALL_PERMISSION) }
                .setNegativeButton("Annulla", null)
                .show()
            // Installation continues through onActivityResult once the settings screen returns.
            return
        }
        // FileProvider requires a provider declared with this authority; the URI lets the
        // installer read a file in private cache.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updateapk", target)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A missing installer app only produces a toast.
        try { activity.startActivity(intent) } catch (_: Exception) { Toast.makeText(activity, "Installer APK non disponibile", Toast.LENGTH_LONG).show() }
    }

    fun onActivityResult(activity: Activity, requestCode: Int) {
        // The result code is ignored. installDownloaded checks the permission again, so if it is
        // still denied the dialog reappears.
        if (requestCode == REQUEST_INSTALL_PERMISSION) installDownloaded(activity)
    }
}
