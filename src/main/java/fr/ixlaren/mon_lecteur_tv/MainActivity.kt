/*
 * Exposes an in-app updater to the Flutter side over a method channel. "info" reports the
 * installed version and its update channel. "download" runs on a background thread and fetches an
 * APK into a cache file. It checks the file's SHA-256, package name, version code and signing
 * certificates, and only then renames it to update.apk. "install" hands update.apk to the system
 * installer, so it relies on a prior successful download. Results from the worker are posted back
 * on the UI thread.
 */
package fr.ixlaren.mon_lecteur_tv

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * Derived from the running package name, this flag picks both the channel reported by "info"
     * and the path of the update origin.
     */
    private val alpha: Boolean get() = packageName == "fr.ixlaren.mon_lecteur_tv.epg.alpha"
    private val updateOrigin: String get() = "https://updates.example/${if (alpha) "alpha/" else "official/"}"
    /**
     * A single-thread executor runs download tasks one after another, so two calls in this
     * activity never write update.part at once.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        // "info" and "install" answer synchronously, while "download" replies later from the
        // worker through runOnUiThread.
        MethodChannel(engine.dartExecutor.binaryMessenger, "mon_lecteur_tv/updates").setMethodCallHandler { call, result ->
            when (call.method) {
                "info" -> {
                    val info = packageManager.getPackageInfo(packageName, 0)
                    result.success(mapOf("version" to info.versionName, "versionCode" to PackageInfoCompat.getLongVersionCode(info), "package" to packageName, "channel" to if (alpha) "alpha" else "official"))
                }
                "download" -> {
                    val url = call.argument<String>("url") ?: ""
                    val expected = call.argument<String>("sha256") ?: ""
                    // A missing versionCode becomes 0, which fails the later newer-than-installed
                    // check for any positive installed code.
                    val expectedCode = call.argument<Number>("versionCode")?.toLong() ?: 0L
                    worker.execute {
                        // Data lands in a .part file and is renamed to update.apk only after every
                        // check passes.
                        val part = File(cacheDir, "updates/update.part")
                        var connection: HttpURLConnection? = null
                        try {
                            // Only the official or alpha build may fetch updates, and only from its own origin over HTTPS
                            require(packageName == "fr.ixlaren.mon_lecteur_tv.epg" || alpha)
                            require(url.startsWith(updateOrigin) && URL(url).protocol == "https")
                            // The expected hash must be exactly 64 hex characters, the length of a
                            // SHA-256 hex digest, before any network work starts.
                            require(expected.matches(Regex("[a-fA-F0-9]{64}")))
                            part.parentFile?.mkdirs()
                            // With redirects disabled, a 3xx response fails the 200 check below
                            // instead of leaving the checked origin.
                            connection = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false }
                            require(connection.responseCode == HttpURLConnection.HTTP_OK)
                            val digest = MessageDigest.getInstance("SHA-256")
                            var total = 0L
                            connection.inputStream.use { input -> FileOutputStream(part).use { output ->
                                val buffer = ByteArray(65536)
                                // Each chunk is counted, hashed and written in one pass, and the
                                // download aborts once the total exceeds 250 MiB (262,144,000
                                // bytes).
                                while (true) { val count = input.read(buffer); if (count < 0) break; total += count; require(total <= 250L * 1024 * 1024); digest.update(buffer, 0, count); output.write(buffer, 0, count) }
                            } }
                            // Each digest byte becomes two lowercase hex digits, for example 0x0A
                            // becomes "0a", and the comparison ignores case.
                            require(digest.digest().joinToString("") { "%02x".format(it) }.equals(expected, ignoreCase = true))
                            connection.disconnect()
                            @Suppress("DEPRECATION")
                            val archive = packageManager.getPackageArchiveInfo(part.absolutePath, PackageManager.GET_SIGNATURES) ?: error("APK invalide")
                            @Suppress("DEPRECATION")
                            val current = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                            require(archive.packageName == packageName)
                            // The archive must carry exactly the announced version code, and that
                            // code must be strictly greater than the installed one, so the same or
                            // an older build is refused.
                            require(PackageInfoCompat.getLongVersionCode(archive) == expectedCode && expectedCode > PackageInfoCompat.getLongVersionCode(current))
                            // The downloaded APK must be signed by exactly the same certificates as the installed app
                            @Suppress("DEPRECATION")
                            val sameSigner = archive.signatures?.isNotEmpty() == true && archive.signatures!!.map { it.toCharsString() }.toSet() == current.signatures!!.map { it.toCharsString() }.toSet()
                            // Certificates are compared as sets of their char-string forms, so
                            // order is ignored, and an archive with no signatures fails.
                            require(sameSigner)
                            require(part.renameTo(File(cacheDir, "updates/update.apk")))
                            runOnUiThread { result.success(true) }
                        } catch (_: Exception) {
                            // Any failed check, network error or I/O error ends here: the partial
                            // file is removed and the caller gets one generic DOWNLOAD error.
                            part.delete()
                            runOnUiThread { result.error("DOWNLOAD", "Téléchargement ou vérification impossible. Réessaie plus tard.", null) }
                        } finally { connection?.disconnect() }
                    }
                }
                "install" -> try {
                    val apk = File(cacheDir, "updates/update.apk")
                    require(apk.isFile)
                    // On API 26 and later, the user is first sent to the per-app
                    // install-permission screen, and false reports that no install was started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                        result.success(false)
                    } else {
                        // The APK is shared through the FileProvider authority "<package>.updates"
                        // with a read grant, because the installer cannot read this app's cache
                        // directory directly.
                        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(this, "$packageName.updates", apk), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        result.success(true)
                    }
                } catch (_: Exception) { result.error("INSTALL", "Installation indisponible. Vérifie l’autorisation d’installation du lecteur TV.", null) }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }
}
