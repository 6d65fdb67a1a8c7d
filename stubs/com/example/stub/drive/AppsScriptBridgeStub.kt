/*
 * LOCAL STAND-IN, not app code: replaces the Google Apps Script web app (the "Drive bridge") that
 * com.example.data.remote.GoogleDriveSyncService POSTs to at https://script.google.com/macros/s/<id>/exec,
 * which can't be reached here. It serves that contract for real over HTTPS (JDK HttpsServer):
 * action "uploadFile" with folder, fileName, mimeType and mode "base64" (base64Data) or "url_fetch"
 * (firebaseUrl; a Firebase Storage URL is read from the Storage replacement in this process, others are fetched)
 * stores the file in memory under its folder path and answers {driveFileId, driveFileUrl,
 * driveFolderUrl} with https URLs on its own host; what it can't serve gets {"error": ...}. Like Apps
 * Script, each POST is answered with a 302 to a GET of the answer (/macros/echo?user_content_key=...).
 * Stored files and folder listings are served at their URLs.
 * Set-up (pom.xml): the app's drive.webhook.url setting names a deployment on script.google.com; the
 * build makes target/drive-stub/keystore.p12 (SAN script.google.com)
 * and truststore.p12; the JVM runs with -Djdk.net.hosts.file=src/test/resources/drive-stub-hosts
 * (script.google.com -> 127.0.0.1), -Djavax.net.ssl.trustStore=<truststore> and
 * -Ddrive.stub.keystore=<keystore>; start() listens on port 443 (needs root).
 */
package com.example.stub.drive

import com.google.firebase.storage.FirebaseStorage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object AppsScriptBridgeStub {
    const val HOST = "script.google.com"
    private const val STORAGE_DOWNLOAD_URL = "https://firebasestorage.googleapis.com/"

    /** One file stored by the bridge: its Drive folder path, name, type and bytes. */
    class StoredFile(val id: String, val folder: String, val name: String, val mimeType: String, val bytes: ByteArray)

    private val stored = LinkedHashMap<String, StoredFile>()
    private val answers = HashMap<String, String>()
    private var server: HttpsServer? = null

    /** Files stored so far, oldest first. */
    val files: List<StoredFile> get() = synchronized(stored) { stored.values.toList() }

    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val password = System.getProperty("drive.stub.password", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("drive.stub.keystore", "target/drive-stub/keystore.p12")).inputStream()
            .use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // A pool, so a url_fetch of one of its own file URLs is served while the POST waits.
            executor = Executors.newCachedThreadPool { r -> Thread(r, "drive-bridge-stub").apply { isDaemon = true } }
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    fun clear() = synchronized(stored) { stored.clear() }

    private fun handle(ex: HttpExchange) {
        val path = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
        when {
            ex.requestMethod == "POST" && path.startsWith("/macros/s/") && path.endsWith("/exec") -> {
                val key = UUID.randomUUID().toString()
                val answer = answer(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                synchronized(answers) { answers[key] = answer }
                // Apps Script redirects to script.googleusercontent.com; this server redirects to
                // its own host, so the client's follow-up GET stays on script.google.com and
                // reaches this same server.
                ex.responseHeaders.add("Location", "/macros/echo?user_content_key=$key")
                ex.sendResponseHeaders(302, -1)
            }
            ex.requestMethod == "GET" && path == "/macros/echo" -> {
                val key = ex.requestURI.rawQuery.orEmpty().substringAfter("user_content_key=")
                val answer = synchronized(answers) { answers.remove(key) }
                reply(ex, if (answer != null) 200 else 404, "application/json", answer ?: errorJson("no answer for $key"))
            }
            ex.requestMethod == "GET" && path.startsWith("/drive/files/") -> {
                val file = synchronized(stored) { stored[path.removePrefix("/drive/files/")] }
                if (file != null) reply(ex, 200, file.mimeType, file.bytes)
                else reply(ex, 404, "application/json", errorJson("no such file"))
            }
            ex.requestMethod == "GET" && path.startsWith("/drive/folders/") -> {
                val folder = path.removePrefix("/drive/folders/")
                reply(ex, 200, "text/plain; charset=UTF-8", files.filter { it.folder == folder }.joinToString("") { it.name + "\n" })
            }
            else -> reply(ex, 404, "application/json", errorJson("no such endpoint: ${ex.requestMethod} $path"))
        }
    }

    /** The bridge's doPost: stores the file and returns the JSON answer, or an error answer. */
    private fun answer(body: String): String = try {
        val request = JSONObject(body)
        val action = request.optString("action")
        require(action == "uploadFile") { "unknown action: $action" }
        val folder = request.optString("folder").trim('/').ifBlank { "Untitled" }
        val bytes = when (val mode = request.optString("mode")) {
            "base64" -> Base64.getDecoder().decode(request.getString("base64Data"))
            "url_fetch" -> request.getString("firebaseUrl").let { url ->
                runCatching { fetch(url) }.getOrElse { throw IllegalStateException("url_fetch of $url failed: $it") }
            }
            else -> throw IllegalArgumentException("unknown mode: $mode")
        }
        val file = StoredFile(
            UUID.randomUUID().toString().replace("-", ""), folder,
            request.optString("fileName").ifBlank { "Untitled" },
            request.optString("mimeType").ifBlank { "application/octet-stream" }, bytes
        )
        synchronized(stored) { stored[file.id] = file }
        JSONObject()
            .put("driveFileId", file.id)
            .put("driveFileUrl", "https://$HOST/drive/files/${file.id}")
            .put("driveFolderUrl", "https://$HOST/drive/folders/" + URLEncoder.encode(folder, "UTF-8").replace("+", "%20"))
            .toString()
    } catch (e: Exception) {
        errorJson("bad request: ${e.message ?: e}")
    }

    /**
     * UrlFetchApp.fetch: http(s) only, 2xx only. Nothing serves the Firebase Storage replacement's download URLs
     * here, so those are read from the Storage replacement in this process.
     */
    private fun fetch(url: String): ByteArray {
        if (url.startsWith(STORAGE_DOWNLOAD_URL)) {
            return FirebaseStorage.getInstance().getReferenceFromUrl(url).getBytes(Long.MAX_VALUE).result
        }
        val conn = URL(url).openConnection() as? HttpURLConnection ?: throw IllegalArgumentException("cannot fetch $url")
        conn.connectTimeout = 5_000
        conn.readTimeout = 15_000
        try {
            // UrlFetchApp follows redirects and, by default, fails only on codes of 400 and above;
            // here any code outside 200 to 299 fails the upload, including a redirect that
            // HttpURLConnection does not follow.
            if (conn.responseCode !in 200..299) throw IllegalStateException("fetch of $url gave HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    private fun errorJson(message: String) = JSONObject().put("error", message).toString()

    private fun reply(ex: HttpExchange, code: Int, type: String, body: String) =
        reply(ex, code, type, body.toByteArray(Charsets.UTF_8))

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
