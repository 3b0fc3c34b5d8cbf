// The Dart side against MainActivity under Robolectric: the start and the tests.
package software.lorratec.fluttervlcplayer

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import fr.ixlaren.mon_lecteur_tv.MainActivity
import fr.ixlaren.mon_lecteur_tv.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.res.android.ApkAssetsCache
import org.robolectric.util.ReflectionHelpers.*
import org.videolan.libvlc.AWindow
import org.videolan.libvlc.interfaces.IMedia
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.time.Duration
import javax.net.ssl.SSLContext

/** Mends the host: the real one maps the APK with an Android-only DirectByteBuffer constructor. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    /**
     * The shadowed instance; its private mFd and mFilePosition fields are read reflectively below.
     */
    @RealObject lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(getField<java.io.FileDescriptor>(real, "mFd")).channel
        // Reads at an absolute file position (mFilePosition plus offset plus what is already
        // read), so the channel's own position is not used. One read may return fewer bytes, so it
        // loops until the buffer is full or read returns -1 at end of file.
        while (buffer.hasRemaining() && channel.read(buffer, getField<Long>(real, "mFilePosition") + offset + buffer.position()) >= 0) continue
        // flip() limits the buffer to the bytes actually read, so a file that ends early hands the
        // digester fewer than size bytes.
        callInstanceMethod<Any>(md, "consume", ClassParameter.from(ByteBuffer::class.java, buffer.flip()))
    }
}

/**
 * setup() takes the activity through create, start and resume before returning it.
 */
private fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call and waits for the answer. The host keeps each APK parsed by path; a device reads update.part anew. */
private fun call(activity: MainActivity, method: String, arguments: Map<String, Any> = emptyMap()): String {
    // Cleared before every call, so an APK rewritten at the same path is parsed again instead of
    // coming from the cache.
    getStaticField<MutableMap<*, *>>(ApkAssetsCache::class.java, "cachedApkAssetsPtrs").clear()
    var answer: String? = null
    // The handler is taken straight from the executor's handler map, and !! throws if none is set
    // for this channel. A success answer is the result's toString, such as "true"; an error is
    // "CODE: message".
    activity.flutterEngine.dartExecutor.handlers["mon_lecteur_tv/updates"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = "$result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "$errorCode: $errorMessage" }
        override fun notImplemented() { answer = "not implemented" }
    })
    // Polls up to 6000 times, each a 10 ms sleep plus 10 ms of looper time, so a handler that
    // answers later on the main looper gets about a minute. If no answer comes, the string "null"
    // is returned.
    for (i in 1..6000) {
        if (answer != null) break
        Thread.sleep(10)
        settle()
    }
    return "$answer"
}

/**
 * Advances the main looper's clock by 10 ms and runs every task due by then.
 */
private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

/** A player view from the factory that the engine registered. */
private fun player(activity: MainActivity, width: Int, height: Int, url: Any? = "rtsp://camera.example/live") =
    activity.flutterEngine.platformViewRegistry.factories[VlcPlayerPlugin.VIEW_TYPE]!!.create(activity, 0, mapOf("url" to url))
        .also { activity.addContentView(it.view, ViewGroup.LayoutParams(width, height)); settle() } as VlcPlayerPlugin.PlayerView

/** Hands in a video layout as libVLC would: the surface's size and place, what the player was told and how often. */
private fun layout(player: VlcPlayerPlugin.PlayerView, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int): List<Int> {
    // The player's video output, an AWindow here, keeps the listener the view attached and what
    // the player was told.
    val window = player.mediaPlayer.getVLCVout() as AWindow
    // After dispose() detaches the views the listener is null, so this hands in nothing. The
    // visible size is also passed as the frame size.
    window.listener?.onNewVideoLayout(window, visibleWidth, visibleHeight, visibleWidth, visibleHeight, sarNum, sarDen)
    settle()
    val video = (player.view as ViewGroup).getChildAt(0)
    // Order: the first child's width, height, left and top, then the window size told and how many
    // times it was set.
    return listOf(video.width, video.height, video.left, video.top, window.width, window.height, window.sizeChanges)
}

/**
 * Start asserts nothing: it runs the calls named by system properties and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class])
class Start {
    @Test
    fun start() {
        val activity = mainActivity()
        val packages = shadowOf(activity.packageManager)
        // An optional "signer" property names a certificate file. It replaces the installed
        // package's signatures, so APKs signed with it count as the same signer.
        System.getProperty("signer")?.let {
            val signer = CertificateFactory.getInstance("X.509").generateCertificate(File(it).inputStream())
            packages.getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature(signer.encoded))
        }
        // Installs are allowed only when "grant" is exactly "true".
        packages.setCanRequestPackageInstalls(System.getProperty("grant") == "true")
        for (line in System.getProperty("calls", "info").split(";")) {
            val words = line.trim().split(" ")
            // Each word after the first is key=value. A value that parses as a Long becomes one,
            // otherwise it stays a String, so "versionCode=2" gives 2L. A word without "=" maps
            // itself to itself.
            val args = words.drop(1).associate { it.substringBefore("=") to it.substringAfter("=").let { v -> v.toLongOrNull() ?: v } }
            if (words[0] == "player") {
                // Joins size, layout and rate into eight ints. For example, size=1920x1080
                // layout=720x576x16x15 rate=25x1 gives a 1920x1080 view, a 720x576 layout with
                // aspect 16/15, and 25/1 frames per second. A missing key gives "null", which
                // toInt rejects.
                val n = "${args["size"]}x${args["layout"]}x${args["rate"]}".split("x").map(String::toInt)
                val player = player(activity, n[0], n[1], args["url"])
                // Hands the plug-in a video output event with that frame rate before the layout
                // arrives.
                player.mediaPlayer.vout(IMedia.VideoTrack(n[6], n[7]))
                println("player -> surface w, h, left, top; told w, h, times: ${layout(player, n[2], n[3], n[4], n[5])}")
            } else {
                println("${words[0]} -> ${call(activity, words[0], args)}")
                // Prints the next activity the call started, if any, and removes it from the
                // shadow's queue.
                shadowOf(activity).nextStartedActivity?.run { println("started: $action $data $type flags=0x${Integer.toHexString(flags)}") }
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMemoryMappedFileDataSource::class])
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private val activity = mainActivity()
    private val installed = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
    private val updates = File(activity.cacheDir, "updates")

    init {
        // Gives the installed package update.apk's signatures, so that APK counts as the same
        // signer; !! throws if the file does not parse.
        @Suppress("DEPRECATION")
        installed.signatures = activity.packageManager.getPackageArchiveInfo("$ORIGIN/update.apk", PackageManager.GET_SIGNATURES)!!.signatures
    }

    /**
     * The default hash is the lowercase hex SHA-256 of the file in ORIGIN, two digits per byte as
     * %02x gives. Only the text before the first colon is returned, so an error yields its code
     * alone.
     */
    private fun download(name: String, url: String = "https://updates.example/official/$name", versionCode: Long = 2,
                         sha256: String = MessageDigest.getInstance("SHA-256").digest(File("$ORIGIN/$name").readBytes()).joinToString("") { "%02x".format(it) }) =
        call(activity, "download", mapOf("url" to url, "sha256" to sha256, "versionCode" to versionCode)).substringBefore(":")

    @Test
    fun launchScreen() {
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertEquals(R.drawable.launch_background, activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground)).getResourceId(0, 0))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        // Each name drops everything up to its first colon, leaving type/name.
        assertEquals("drawable/launch_background mipmap/ic_launcher style/LaunchTheme style/NormalTheme xml/update_paths",
            listOf(R.drawable.launch_background, R.mipmap.ic_launcher, R.style.LaunchTheme, R.style.NormalTheme, R.xml.update_paths)
                .joinToString(" ") { activity.resources.getResourceName(it).substringAfter(":") })
    }

    @Test
    fun infoAndOtherMethods() {
        assertEquals("{version=1.0.0, versionCode=1, package=fr.ixlaren.mon_lecteur_tv.epg, channel=official}", call(activity, "info"))
        // A method the activity does not handle is expected to answer notImplemented.
        assertEquals("not implemented", call(activity, "uninstall"))
    }

    @Test
    fun downloadKeepsACheckedNewerApk() {
        assertEquals("true", download("update.apk"))
        assertEquals(File("$ORIGIN/update.apk").readText(), File(updates, "update.apk").readText())
        assertEquals(listOf("update.apk"), updates.list()!!.toList())
    }

    @Test
    fun downloadRefusesWhatFailsACheck() {
        // Each case differs from the accepted download in one point: another channel folder, a
        // hash too short, a wrong hash of full length, a missing file that the server redirects to
        // update.apk (checked against that file's own hash), another package, and another signer.
        // The installed versionCode is raised to 2 only after the list is built, so the last
        // download offers no newer version.
        val answers = listOf(
            download("update.apk", url = "https://updates.example/alpha/update.apk"),
            download("update.apk", sha256 = "abc"),
            download("update.apk", sha256 = "0".repeat(64)),
            download("update.apk", url = "https://updates.example/official/moved.apk"),
            download("other-package.apk"),
            download("other-signer.apk"),
        ) + run { installed.longVersionCode = 2; download("update.apk") }
        assertEquals(List(7) { "DOWNLOAD" }, answers)
        // A refused download leaves no file behind. list() gives null if the folder does not
        // exist, which fails the !!.
        assertEquals(listOf<String>(), updates.list()!!.toList())
    }

    @Test
    fun installAsksForThePermissionThenHandsTheApkToTheInstaller() {
        // With no APK in the updates folder, install fails with the INSTALL code.
        assertEquals("INSTALL", call(activity, "install").substringBefore(":"))
        // copyTo creates the updates folder if it is missing.
        File("$ORIGIN/update.apk").copyTo(File(updates, "update.apk"))
        // Without install permission, the answer is false and the settings page for this package
        // is opened.
        assertEquals("false", call(activity, "install"))
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:fr.ixlaren.mon_lecteur_tv.epg"), listOf(asked.action, asked.dataString))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("true", call(activity, "install"))
        val installer = shadowOf(activity).nextStartedActivity
        // Flags are compared whole, so any flag beyond read permission fails the test.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://fr.ixlaren.mon_lecteur_tv.epg.updates/updates/update.apk", "application/vnd.android.package-archive", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(installer.action, installer.dataString, installer.type, installer.flags))
    }

    companion object {
        const val ORIGIN = "src/test/resources/official"

        /** https://updates.example/official/ serves ORIGIN, and redirects a missing file. */
        @BeforeClass
        @JvmStatic
        fun serve() = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).run {
            // The server's key comes from the default SSL context, which the JVM builds from its
            // javax.net.ssl system properties.
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/official/") {
                // Only the last path segment is used, so /official/a/update.apk also serves
                // ORIGIN/update.apk.
                val file = File(ORIGIN, it.requestURI.path.substringAfterLast("/"))
                // A missing file gets a 302 with no body (-1) and a relative Location, which
                // resolves to update.apk in the same folder.
                if (file.isFile) it.sendResponseHeaders(200, file.length()).also { _ -> it.responseBody.write(file.readBytes()) }
                else it.responseHeaders.add("Location", "update.apk").also { _ -> it.sendResponseHeaders(302, -1) }
                // close() ends the exchange after either answer.
                it.close()
            }
            start()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class VlcPlayerPluginTest {
    /**
     * Each test plays into a 1920 by 1080 view.
     */
    private val player = player(mainActivity(), 1920, 1080)

    @Test
    fun fitsTheDisplayAspectTellsThePlayerOnceAndSkipsAZeroSize() {
        // A 720x576 picture with aspect 16/15 shows as 768x576, which is 4:3; fitted to 1080 high,
        // it is 1440 wide, centred at (1920 - 1440) / 2 = 240.
        layout(player, 720, 576, 16, 15)
        // The count of 2 is one from the view's own layout plus one for this video; an identical
        // layout does not raise it.
        assertEquals(listOf(1440, 1080, 240, 0, 1440, 1080, 2), layout(player, 720, 576, 16, 15))
        // A 0x0 layout leaves everything as it was.
        assertEquals(listOf(1440, 1080, 240, 0, 1440, 1080, 2), layout(player, 0, 0, 16, 15))
    }

    @Test
    fun zeroSarCountsAsSquarePixels() = assertEquals(listOf(1350, 1080, 285, 0, 1350, 1080, 2), layout(player, 720, 576, 0, 0))

    @Test
    fun aLayoutQueuedBeforeDisposeDoesNothingAfterIt() {
        val window = player.mediaPlayer.getVLCVout() as AWindow
        // No settle() runs between this call and dispose(), so nothing it queued on the main
        // looper has run yet.
        window.listener!!.onNewVideoLayout(window, 720, 576, 720, 576, 16, 15)
        player.dispose()
        // Only the view's first full-size layout remains: 1920x1080 at 0,0, with the size set
        // once.
        assertEquals(listOf(1920, 1080, 0, 0, 1920, 1080, 1), layout(player, 720, 576, 16, 15))
    }
}
