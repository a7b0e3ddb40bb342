/*
 * Checks a JSON release feed for a newer Android build, downloads its APK and hands it to the
 * system installer. The Compose state fields let the UI follow each stage. The calls run in order:
 * check stores the feed's "android" object in release, download needs release and sets installer,
 * and install needs installer. Before an APK is accepted, download checks its size, SHA-256,
 * package name, version code and signatures. newerVersion and versionParts compare version strings
 * by numeric components first, then by pre-release identifiers.
 */
package chat.inorivoice.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class AppUpdates(
    private val app: Application,
    private val feedUrl: String = "$downloadOrigin/download/releases.json",
) {
    var release by mutableStateOf<JSONObject?>(null)
    var checking by mutableStateOf(false)
    var downloading by mutableStateOf(false)
    var progress by mutableFloatStateOf(0f)
    var message by mutableStateOf("")
    var installer by mutableStateOf<File?>(null)
    /**
     * callTimeout limits each whole call, including the full APK transfer, to 180 seconds, on top
     * of the per-connect and per-read limits.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * The checking flag makes overlapping calls return at once. manual decides whether the outcome
     * is shown in message; automatic checks only log failures.
     */
    suspend fun check(manual: Boolean) {
        if (checking) return
        checking = true; message = ""
        try {
            val feed = withContext(Dispatchers.IO) {
                // FORCE_NETWORK skips any cached response, so an older feed is never read from a
                // cache.
                http.newCall(Request.Builder().url(feedUrl).cacheControl(CacheControl.FORCE_NETWORK).build())
                    .execute().use { response ->
                        kotlin.check(response.isSuccessful)
                        JSONObject(response.body!!.string()).getJSONObject("android")
                    }
            }
            if (newerVersion(feed.s("version"), BuildConfig.VERSION_NAME)) {
                // An installer already downloaded for a different version no longer matches the
                // feed, so it is dropped before the new release is stored.
                if (release?.s("version") != feed.s("version")) installer = null
                release = feed
            } else if (manual) message = "当前已是最新版本 / Up to date"
        } catch (error: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of being
            // reported as a failed check.
            if (error is CancellationException) throw error
            if (manual) message = "检查失败，请稍后重试 / Update check failed"
            DiagnosticLog.record("update-check", error)
        } finally { checking = false }
    }

    suspend fun download() {
        val info = release ?: return
        if (downloading) return
        downloading = true; progress = 0f; message = ""
        try {
            installer = withContext(Dispatchers.IO) {
                val url = info.s("url")!!
                // The feed's url must be a path under /downloads/android/ with no "..", because it
                // is appended to downloadOrigin.
                require(url.startsWith("/downloads/android/") && !url.contains(".."))
                val cache = AppCache.get(app)
                // Each beginUpdate is paired with endUpdate on both the success path and the
                // failure path below.
                cache.beginUpdate(info.getLong("size"))
                val dir = File(app.cacheDir, "updates").apply(File::mkdirs)
                // Bytes go to download.part and are renamed to app-update.apk only after every
                // check passes, so the target never holds an unverified file.
                val target = File(dir, "app-update.apk"); val partial = File(dir, "download.part")
                try {
                    http.newCall(Request.Builder().url("$downloadOrigin$url").build())
                        .execute().use { response ->
                            kotlin.check(response.isSuccessful)
                            response.body!!.byteStream().use { input ->
                                FileOutputStream(partial).use { output ->
                                    val buffer = ByteArray(65536); var copied = 0L
                                    while (true) {
                                        // Cancellation is checked between 64 KiB chunks, so a
                                        // cancelled download stops mid-stream.
                                        ensureActive()
                                        val bytes = input.read(buffer); if (bytes < 0) break
                                        output.write(buffer, 0, bytes); copied += bytes
                                        // The copy aborts as soon as more bytes arrive than the
                                        // feed's declared size.
                                        require(copied <= info.getLong("size"))
                                        // progress is Compose state, so it is written on the main
                                        // thread; 32768 of 65536 bytes gives 0.5.
                                        withContext(Dispatchers.Main) { progress = (copied.toFloat() / info.getLong("size")).coerceIn(0f, 1f) }
                                    }
                                }
                            }
                        }
                    // An exact length match rejects a truncated body that ended early without an
                    // error.
                    require(partial.length() == info.getLong("size"))
                    val digest = MessageDigest.getInstance("SHA-256")
                    partial.inputStream().use { input ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val bytes = input.read(buffer); if (bytes < 0) break
                            digest.update(buffer, 0, bytes)
                        }
                    }
                    // Each byte becomes two lowercase hex digits, and the comparison ignores case,
                    // so an uppercase hash in the feed also matches.
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    require(actual.equals(info.s("sha256"), ignoreCase = true))
                    val archive = app.packageManager.getPackageArchiveInfo(partial.path, PackageManager.GET_SIGNATURES)
                        ?: throw IllegalStateException("Invalid APK")
                    val current = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                    // Only a newer build of this package with the same signatures is accepted.
                    require(
                        archive.packageName == app.packageName &&
                        archive.versionCode > current.versionCode &&
                        archive.signatures?.map { it.toCharsString() }?.toSet() ==
                        current.signatures?.map { it.toCharsString() }?.toSet()
                    )
                    if (!partial.renameTo(target)) throw IllegalStateException("Cannot finish update download")
                } catch (error: Throwable) {
                    partial.delete()
                    cache.endUpdate()
                    throw error
                }
                // On success the block's value is target, which becomes installer.
                partial.delete(); cache.endUpdate(); target
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            message = "下载或验证失败，请重试 / Download or verification failed"
            DiagnosticLog.record("update-download", error)
        } finally { downloading = false }
    }

    fun install(context: Context) {
        val apk = installer ?: return
        // The cached APK may be deleted between download and install; in that case installer is
        // reset so the UI asks for a new download.
        if (!apk.exists()) {
            installer = null
            message = "安装包缓存已清理，请重新下载 / Download the update again"
            return
        }
        try {
            // Without the unknown-sources permission, the app opens that settings page and
            // returns, so the user has to tap Install again afterwards.
            if (!app.packageManager.canRequestPackageInstalls()) {
                context.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${app.packageName}"),
                ))
                message = "允许安装后返回并点击安装 / Return and tap Install after allowing installation"
                return
            }
            // The file is shared through the FileProvider authority "<package>.files" with a read
            // grant, so the installer can open the content URI.
            context.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                    FileProvider.getUriForFile(app, "${app.packageName}.files", apk),
                    "application/vnd.android.package-archive",
                ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (error: Exception) {
            message = "无法打开安装器 / Cannot open installer"
            DiagnosticLog.record("update-install", error)
        }
    }
}

/** The update feed's origin ("https://download.app.example"); the JVM property inori.downloads points it elsewhere. */
val downloadOrigin: String get() = System.getProperty("inori.downloads") ?: "https://download.app.example"

/**
 * Returns true only when remote is strictly newer. A string that versionParts cannot parse gives
 * false. Missing numeric components count as 0, so "1.2" equals "1.2.0".
 */
fun newerVersion(remote: String, local: String): Boolean {
  val r = versionParts(remote) ?: return false
  val l = versionParts(local) ?: return false
  val rc = r.second
  val lc = l.second
  for (i in 0 until maxOf(r.first.size, l.first.size)) {
    val x = r.first.getOrElse(i) { 0 }
    val y = l.first.getOrElse(i) { 0 }
    if (x != y) return x > y
  }
  // A release without pre-release identifiers is newer than one with them.
  if (rc.isEmpty() || lc.isEmpty()) return rc.isEmpty() && lc.isNotEmpty()
  for (i in 0 until minOf(rc.size, lc.size)) {
    val x = rc[i]
    val y = lc[i]
    if (x == y) continue
    val xn = x.all { it.isDigit() }
    val yn = y.all { it.isDigit() }
    // Leading zeros are rejected, so a longer numeric identifier is larger. "10" against "9"
    // returns true by length, and equal lengths compare as text.
    if (xn && yn) return x.length != y.length && x.length > y.length ||
      x.length == y.length && x > y
    // Numeric identifiers rank below alphanumeric ones.
    if (xn != yn) return !xn
    // Two alphanumeric identifiers compare by character code, so "beta" beats "alpha".
    return x > y
  }
  // When all shared identifiers are equal, the longer list is newer: "1.0.0-alpha.1" beats
  // "1.0.0-alpha".
  return rc.size > lc.size
}

/**
 * Splits a version into numeric components and pre-release identifiers. It returns null for any
 * other shape, including build metadata after "+".
 */
private fun versionParts(version: String): Pair<List<Int>, List<String>>? {
  val match = Regex("""(\d+(?:\.\d+)*)(?:-([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?""").matchEntire(version)
    ?: return null
  val numbers = buildList {
    // The return inside buildList exits versionParts itself, so a component that overflows Int,
    // such as "99999999999", makes the whole parse null.
    for (part in match.groupValues[1].split('.')) add(part.toIntOrNull() ?: return null)
  }
  // With no "-" suffix the group is empty, which gives an empty identifier list.
  val preRelease = match.groupValues[2].ifEmpty { null }
    ?.split('.')
    .orEmpty()
  // Numeric pre-release identifiers must not have leading zeros.
  for (id in preRelease) {
    if (id.all { it.isDigit() } && id.length > 1 && id.startsWith('0')) {
      return null
    }
  }
  return numbers to preRelease
}
