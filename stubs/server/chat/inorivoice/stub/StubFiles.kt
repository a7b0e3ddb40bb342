// The stub server's files: POST /upload stores what a signed-in user sends and answers its id; the file is then
// served at its url under /public/ to a caller with a valid Bearer token, with ranges, an ETag and If-None-Match.
package chat.inorivoice.stub

import chat.inorivoice.android.obj
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class StubFile(val id: String, val name: String, val bytes: ByteArray) {
    val mimeType: String = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    val url = "/public/files/$id/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
    val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }.take(16) + "\""

    /** The file as messages and profiles carry it. */
    fun row(): JSONObject = obj("id" to id, "url" to url, "name" to name, "originalName" to name, "mimeType" to mimeType, "size" to bytes.size)
}

class StubFiles(private val server: StubServer) {
    val files = linkedMapOf<String, StubFile>()

    init {
        server.routes["POST /upload"] = ::upload
        server.routes["GET /public/"] = ::serve
    }

    /** Stores bytes as a file, as an upload would; tests use it to make files. */
    fun add(name: String, bytes: ByteArray): StubFile =
        StubFile("f${files.size + 1}", name, bytes).also { files[it.id] = it }

    /** The file with this id, as rows carry it; an unknown id is refused. */
    fun row(id: String): JSONObject = (files[id] ?: fail("NOT_FOUND", "File not found")).row()

    private fun upload(request: RecordedRequest): MockResponse {
        server.tokenUser(request.getHeader("x-token").orEmpty()) ?: return json(401, obj("error" to "Session expired"))
        val name = URLDecoder.decode(request.getHeader("x-file-name").orEmpty(), "UTF-8").ifBlank { "file" }
        return json(200, obj("id" to add(name, request.body.readByteArray()).id))
    }

    private fun serve(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (server.tokenUser(token) == null) return json(401, obj("error" to "Unauthorized"))
        val file = files.values.find { it.url == request.requestUrl?.encodedPath } ?: return json(404, obj("error" to "Not found"))
        if (request.getHeader("If-None-Match") == file.etag) return MockResponse().setResponseCode(304).setHeader("ETag", file.etag)
        val size = file.bytes.size
        val response = MockResponse().setHeader("Content-Type", file.mimeType).setHeader("ETag", file.etag).setHeader("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(request.getHeader("Range").orEmpty())
            ?: return response.setResponseCode(200).setBody(Buffer().write(file.bytes))
        val start = range.groupValues[1].toLong()
        if (start >= size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        val end = (range.groupValues[2].toLongOrNull() ?: (size - 1L)).coerceAtMost(size - 1L)
        return response.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/$size")
            .setBody(Buffer().write(file.bytes, start.toInt(), (end - start + 1).toInt()))
    }
}
