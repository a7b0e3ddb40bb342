// The stub server's update feed and download: GET /download/releases.json answers the feed (seeded from seed.json's
// "releases"), and GET /downloads/android/… serves the archive of its android release. release() makes that archive as
// a release build would: Debian's aapt packages the app's manifest (as aar.sh left it in target/r) and resources at the
// given version, apksig signs it (APK signature scheme v2) with a key made by the JDK's keytool, and the feed takes its
// size and sha256 from the archive's bytes.
package chat.inorivoice.stub

import chat.inorivoice.android.obj
import chat.inorivoice.android.s
import com.android.apksig.ApkSigner
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class StubUpdates(private val server: StubServer) {
    /** The feed as served: {"android": {version, url, size, sha256}}. */
    val releases: JSONObject = server.data.optJSONObject("releases") ?: JSONObject()
    private var archive = ByteArray(0)

    init {
        server.routes["GET /download/releases.json"] = { json(200, releases) }
        server.routes["GET /downloads/android/"] = ::serve
    }

    /** Builds and signs the app's archive at versionName and versionCode, makes it the feed's release and returns it. */
    fun release(versionName: String, versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("stub-update").toFile()
        val unsigned = File(dir, "unsigned.apk")
        val signed = File(dir, "Inori-$versionName.apk")
        run("aapt", "package", "-f", "-M", "target/r/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "$versionCode",
            "--version-name", versionName, "--replace-version", "-F", unsigned.path)
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("release", key, listOf(certificate)).build()))
            .setInputApk(unsigned).setOutputApk(signed).setV1SigningEnabled(false).setV3SigningEnabled(false).build().sign()
        archive = signed.readBytes()
        dir.deleteRecursively()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        releases.put("android", obj("version" to versionName, "url" to "/downloads/android/${signed.name}", "size" to archive.size, "sha256" to sha256))
        return archive
    }

    private fun serve(request: RecordedRequest): MockResponse =
        if (request.requestUrl?.encodedPath != releases.optJSONObject("android")?.s("url")) json(404, obj("message" to "Not found"))
        else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(archive))

    companion object {
        private val store: KeyStore by lazy {
            val file = File(Files.createTempDirectory("stub-key").toFile(), "release.p12")
            run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
                "-storetype", "pkcs12", "-storepass", "release", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Inori release", "-validity", "3650")
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "release".toCharArray()) } }
        }
        private val key: PrivateKey get() = store.getKey("release", "release".toCharArray()) as PrivateKey
        /** The release key's certificate: the signature an installed build of the app carries. */
        val certificate: X509Certificate get() = store.getCertificate("release") as X509Certificate

        private fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        }
    }
}
