/*
 * Mirrors project attachments and text records into Google Drive by POSTing JSON to a Google Apps
 * Script web app, and reports the outcome as a DriveSyncResult. Both upload entry points first
 * check the webhook with isDriveBridgeConfigured, then build a payload whose folder comes from
 * buildDriveFolderPath, then hand it to postToAppsScript. postToAppsScript follows redirects
 * itself and passes the final status and body to parseAppsScriptResponse. Attachments are sent
 * inline as Base64 when they can be read and are at most 12 MiB; otherwise the script is left to
 * fetch the Firebase download URL. Unusable input, network errors and bad responses all produce an
 * unsynced result with provider FIREBASE_STORAGE instead of an exception.
 */
package com.example.data.remote

import android.content.Context
import android.util.Base64
import android.util.Log
import com.example.data.model.PendingUploadAttachment
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * Holds no mutable state, so calls from several coroutines share only these constants and the
 * webhook URL read once at initialization.
 */
object GoogleDriveSyncService {
    const val AGENCY_DRIVE_EMAIL = "drive-owner@agency.example"
    /**
     * Every folder path sent to the script begins with this root, followed by one sanitized
     * project segment.
     */
    const val DRIVE_ROOT_FOLDER = "AgencyDrive_ProjectFiles"

    private const val TAG = "GoogleDriveSyncService"
    /**
     * This cap is checked twice: first against the declared attachment size, and again against the
     * bytes actually read in readUriAsBase64.
     */
    private const val MAX_INLINE_BASE64_BYTES = 12L * 1024L * 1024L
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 60_000
    /**
     * The loop runs while hop <= 4, so it allows at most five requests: the first one plus four
     * redirects.
     */
    private const val MAX_REDIRECT_HOPS = 4
    /**
     * isDriveBridgeConfigured treats any URL that still contains this text as not configured.
     */
    private const val DEPLOYMENT_ID_PLACEHOLDER = "YOUR_APPS_SCRIPT_DEPLOYMENT_ID"

    /** The Apps Script web app's /exec URL from the `drive.webhook.url` setting; the placeholder when unset. */
    val DRIVE_WEBHOOK_URL: String = System.getProperty("drive.webhook.url")
        ?: "https://script.google.com/macros/s/$DEPLOYMENT_ID_PLACEHOLDER/exec"

    /**
     * Build deterministic Drive folder path for each project:
     * DRIVE_ROOT_FOLDER/<ProjectTitle>
     */
    fun buildDriveFolderPath(projectTitle: String, projectId: String = ""): String {
        // Blank titles fall back to the project id, and a blank id falls back to "General". For
        // example, ("  ", "p42") gives "p42".
        val safeTitleRaw = projectTitle.trim().ifBlank { projectId.trim().ifBlank { "General" } }
        // Each run of characters not allowed in file names becomes a single underscore before the
        // result is trimmed and capped at 80 characters. For example, "A/B: Plan" becomes "A_B_
        // Plan".
        val safeTitle = safeTitleRaw
            .replace(Regex("""[\\/:*?"<>|]+"""), "_")
            .trim()
            .take(80)
            .ifBlank { "General" }
        return "$DRIVE_ROOT_FOLDER/$safeTitle"
    }

    /**
     * Returns whether a Google Drive bridge endpoint is configured; the unreplaced deployment
     * placeholder is not.
     */
    fun isDriveBridgeConfigured(
        webhookUrl: String = DRIVE_WEBHOOK_URL
    ): Boolean {
        // Both conditions must hold, so a well-formed https URL that still carries the deployment
        // placeholder counts as unconfigured.
        return isSafeExternalHttpsUrl(webhookUrl) && !webhookUrl.contains(DEPLOYMENT_ID_PLACEHOLDER)
    }

    /**
     * Used for the webhook, every redirect target and the URLs in the script's response. It
     * accepts only https URLs whose host is not loopback, unspecified, or a private or link-local
     * IPv4 prefix.
     */
    internal fun isSafeExternalHttpsUrl(rawUrl: String): Boolean {
        val clean = rawUrl.trim()
        if (clean.isEmpty() || clean.equals("UNCONFIGURED", ignoreCase = true) || clean.length <= 12) {
            return false
        }
        // A string that java.net.URI cannot parse is rejected rather than allowed to throw.
        val uri = runCatching { URI(clean) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        // URI.host is null when the authority cannot be read as a server name, and that null
        // becomes blank and is rejected.
        val host = uri.host?.lowercase()?.trim().orEmpty()
        if (host.isBlank()) return false
        if (host == "localhost" || host == "0.0.0.0" || host == "::1") return false
        if (
            host.startsWith("127.") ||
            host.startsWith("10.") ||
            host.startsWith("192.168.") ||
            host.startsWith("169.254.")
        ) return false
        if (host.startsWith("172.")) {
            val secondOctet = host.removePrefix("172.").substringBefore('.').toIntOrNull()
            if (secondOctet in 16..31) return false
        }
        return true
    }

    /**
     * Mirrors file bytes to Google Drive via Google Apps Script webhook.
     *
     * Matches the Apps Script contract:
     * - POST JSON
     * - action: uploadFile
     * - folder: DRIVE_ROOT_FOLDER/<ProjectTitle>
     * - mode: base64 OR url_fetch
     *
     * Returns deterministic URLs if Drive returns them through bridge JSON.
     */
    suspend fun mirrorUploadedFileToDrive(
        context: Context?,
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        attachment: PendingUploadAttachment,
        firebaseDownloadUrl: String,
        category: String,
        webhookUrl: String = DRIVE_WEBHOOK_URL
    ): DriveSyncResult = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // Returns before any payload or network work when no usable webhook is set.
        if (!isDriveBridgeConfigured(webhookUrl)) {
            return@withContext DriveSyncResult(
                synced = false,
                storageProvider = "FIREBASE_STORAGE"
            )
        }

        val cleanWebhook = webhookUrl.trim()
        val folderPath = buildDriveFolderPath(projectTitle, projectId)

        // Blank client email, title, file name and MIME type are replaced with defaults, and a
        // negative size is sent as 0.
        val payload = JSONObject().apply {
            put("action", "uploadFile")
            put("folder", folderPath)
            put("agencyEmail", AGENCY_DRIVE_EMAIL)
            put("clientEmail", clientEmail.trim().ifBlank { "unknown-client" })
            put("projectId", projectId)
            put("projectTitle", projectTitle.trim().ifBlank { projectId })
            put("category", category)
            put("fileName", attachment.displayName.trim().ifBlank { "project_file" })
            put("mimeType", attachment.mimeType.ifBlank { "application/octet-stream" })
            put("sizeBytes", attachment.sizeBytes.coerceAtLeast(0L))
            // This key is omitted when blank; the url_fetch branch below goes ahead only with an
            // https value here.
            if (firebaseDownloadUrl.isNotBlank()) {
                put("firebaseUrl", firebaseDownloadUrl)
            }
        }

        // Prefer inline bytes for small files, then URL fetch fallback.
        val base64 = if (context != null && attachment.sizeBytes <= MAX_INLINE_BASE64_BYTES) {
            readUriAsBase64(context, attachment)
        } else {
            null
        }

        if (!base64.isNullOrBlank()) {
            payload.put("mode", "base64")
            payload.put("base64Data", base64)
        } else {
            // When the bytes could not be inlined and there is no https download URL, the script
            // has no way to get the file, so no request is sent.
            if (!firebaseDownloadUrl.startsWith("https://", ignoreCase = true)) {
                return@withContext DriveSyncResult(
                    synced = false,
                    storageProvider = "FIREBASE_STORAGE"
                )
            }
            payload.put("mode", "url_fetch")
        }

        // The result of postToAppsScript, synced or not, is returned as is.
        postToAppsScript(cleanWebhook, payload.toString())
    }

    /**
     * Mirrors an arbitrary client data record (non-attachment file like .txt/.json)
     * into Google Drive under:
     * DRIVE_ROOT_FOLDER/<ProjectTitle>
     */
    suspend fun mirrorDataRecordToDrive(
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        category: String,
        fileName: String,
        recordContent: String,
        mimeType: String = "text/plain; charset=UTF-8",
        webhookUrl: String = DRIVE_WEBHOOK_URL
    ): DriveSyncResult = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // Blank record content is never uploaded; the call returns unsynced without a request.
        if (!isDriveBridgeConfigured(webhookUrl) || recordContent.isBlank()) {
            return@withContext DriveSyncResult(
                synced = false,
                storageProvider = "FIREBASE_STORAGE"
            )
        }

        val payload = buildDataRecordPayloadJson(
            clientEmail = clientEmail,
            projectId = projectId,
            projectTitle = projectTitle,
            category = category,
            fileName = fileName,
            recordContent = recordContent,
            mimeType = mimeType
        )

        postToAppsScript(webhookUrl.trim(), payload)
    }

    /**
     * Always uses base64 mode. sizeBytes counts UTF-8 bytes, not characters, so "é" counts as 2.
     * When both project id and title are blank, the folder is DRIVE_ROOT_FOLDER/General while
     * projectTitle is sent as "Client Workspace".
     */
    internal fun buildDataRecordPayloadJson(
        clientEmail: String,
        projectId: String,
        projectTitle: String,
        category: String,
        fileName: String,
        recordContent: String,
        mimeType: String = "text/plain; charset=UTF-8"
    ): String {
        val bytes = recordContent.toByteArray(Charsets.UTF_8)
        val base64Data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val folderPath = buildDriveFolderPath(projectTitle, projectId)

        return JSONObject().apply {
            put("action", "uploadFile")
            put("folder", folderPath)
            put("agencyEmail", AGENCY_DRIVE_EMAIL)
            put("clientEmail", clientEmail.trim().ifBlank { "unknown-client" })
            put("projectId", projectId.trim().ifBlank { "general" })
            put("projectTitle", projectTitle.trim().ifBlank { "Client Workspace" })
            put("category", category)
            // The fallback name includes the current time in milliseconds, so repeated calls with
            // a blank name produce different file names.
            put("fileName", fileName.trim().ifBlank { "record_${System.currentTimeMillis()}.txt" })
            put("mimeType", mimeType)
            put("sizeBytes", bytes.size.toLong())
            put("mode", "base64")
            put("base64Data", base64Data)
        }.toString()
    }

    /**
     * Returns null when the stream cannot be opened, when reading throws (logged), when the
     * content exceeds the cap, or when it is empty. Each of these sends the caller to the
     * URL-fetch path.
     */
    private fun readUriAsBase64(
        context: Context,
        attachment: PendingUploadAttachment
    ): String? {
        return runCatching {
            context.contentResolver.openInputStream(attachment.uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read
                    // Stops as soon as the running total passes the cap, so an oversized file is
                    // never fully buffered. The return leaves readUriAsBase64 directly, and use
                    // still closes the stream.
                    if (total > MAX_INLINE_BASE64_BYTES) return null
                    out.write(buffer, 0, read)
                }
                val bytes = out.toByteArray()
                if (bytes.isEmpty()) null else Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
        }.onFailure {
            Log.w(TAG, "Unable to read attachment bytes for inline Drive mirror", it)
        }.getOrNull()
    }

    /**
     * Success needs a 2xx status, a non-blank JSON object body and no non-blank "error" field;
     * anything else yields an unsynced FIREBASE_STORAGE result.
     */
    internal fun parseAppsScriptResponse(code: Int, bodyText: String): DriveSyncResult {
        if (code !in 200..299 || bodyText.isBlank()) {
            Log.w(TAG, "Drive webhook returned HTTP $code")
            return DriveSyncResult(false, "FIREBASE_STORAGE")
        }

        val json = runCatching { JSONObject(bodyText) }.getOrElse {
            return DriveSyncResult(false, "FIREBASE_STORAGE")
        }
        val error = json.optString("error")
        if (error.isNotBlank()) {
            Log.w(TAG, "Apps Script Drive mirror reported error: $error")
            return DriveSyncResult(false, "FIREBASE_STORAGE")
        }

        // Takes the id from "driveFileId", falling back to "fileId", and caps it at 200
        // characters.
        val driveFileId = json.optString("driveFileId")
            .ifBlank { json.optString("fileId") }
            .take(200)
        // Picks the first candidate that passes isSafeExternalHttpsUrl, then caps it at 2,000
        // characters. Missing keys give "" from optString and always fail that check.
        val driveFileUrl = listOf(
            json.optString("driveFileUrl"),
            json.optString("fileUrl"),
            json.optString("url"),
            json.optString("webViewLink")
        ).firstOrNull { isSafeExternalHttpsUrl(it) }.orEmpty().take(2_000)
        val driveFolderUrl = listOf(
            json.optString("driveFolderUrl"),
            json.optString("folderUrl")
        ).firstOrNull { isSafeExternalHttpsUrl(it) }.orEmpty().take(2_000)

        // At least one URL is required to report HYBRID; a file id without any URL still counts as
        // unsynced.
        return if (driveFileUrl.isNotBlank() || driveFolderUrl.isNotBlank()) {
            DriveSyncResult(
                synced = true,
                storageProvider = "HYBRID",
                driveFileId = driveFileId,
                driveFileUrl = driveFileUrl,
                driveFolderUrl = driveFolderUrl
            )
        } else {
            DriveSyncResult(false, "FIREBASE_STORAGE")
        }
    }

    private fun postToAppsScript(
        webhookUrl: String,
        jsonBody: String
    ): DriveSyncResult {
        return try {
            var currentUrl = webhookUrl
            var method = "POST"
            var bodyToSend: ByteArray? = jsonBody.toByteArray(Charsets.UTF_8)
            var hop = 0
            while (hop <= MAX_REDIRECT_HOPS) {
                val conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // Redirects are followed by hand so that each Location can be checked with
                    // isSafeExternalHttpsUrl before it is requested.
                    instanceFollowRedirects = false
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                    if (bodyToSend != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    }
                }
                try {
                    bodyToSend?.let { body ->
                        conn.outputStream.use {
                            it.write(body)
                            it.flush()
                        }
                    }
                    val code = conn.responseCode
                    // After 301, 302 or 303 the next request is a GET with no body; 307 and 308
                    // keep the method and resend the same JSON body.
                    if (code in listOf(301, 302, 303, 307, 308)) {
                        val nextUrl = conn.getHeaderField("Location").orEmpty().trim()
                        // A relative Location is resolved against the current URL. A value that
                        // cannot be resolved becomes "" and fails the check below.
                        val resolved = runCatching { URL(URL(currentUrl), nextUrl).toString() }.getOrNull().orEmpty()
                        if (!isSafeExternalHttpsUrl(resolved)) {
                            Log.w(TAG, "Blocked unsafe redirect from Drive webhook")
                            return DriveSyncResult(false, "FIREBASE_STORAGE")
                        }
                        currentUrl = resolved
                        if (code == 301 || code == 302 || code == 303) {
                            method = "GET"
                            bodyToSend = null
                        }
                        hop++
                        continue
                    }
                    // Non-2xx responses are read from the error stream, which may be null and then
                    // gives "". parseAppsScriptResponse rejects those codes either way.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val body = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                    return parseAppsScriptResponse(code, body)
                } finally {
                    // Runs on every path out of the try, including continue after a redirect and
                    // the returns.
                    conn.disconnect()
                }
            }
            // Reached only after the allowed redirects are used up without a final response.
            Log.w(TAG, "Drive webhook exceeded max redirects")
            DriveSyncResult(false, "FIREBASE_STORAGE")
        } catch (e: Exception) {
            // Fall back to Firebase Storage on any network / bridge issue
            Log.w(TAG, "Google Drive mirror skipped due to network/bridge response", e)
            DriveSyncResult(
                synced = false,
                storageProvider = "FIREBASE_STORAGE"
            )
        }
    }
}
