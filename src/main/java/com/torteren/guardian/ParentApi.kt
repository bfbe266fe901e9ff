/*
 * Wraps the parent API's blocking HTTP calls and returns an Outcome for every failure instead of
 * throwing. Most public calls go through request. It opens an HttpURLConnection against baseUrl,
 * adds the bearer token from ParentStore when auth is set and writes an optional JSON body. It
 * yields either the response text or a Fail holding the HTTP status, 0 or 401. json turns that
 * text into a JSONObject, and login and regenerateDeviceToken then pull out a non-empty "token"
 * field. uploadApk skips request so that it can stream a multipart body, using querySize to choose
 * fixed-length or chunked mode.
 */
package com.torteren.guardian

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the Guardian parent API.
 *
 * Authenticated calls send `Authorization: Bearer <parent token>` (from [ParentStore]).
 * Callers get an [Outcome] instead of an exception, so the UI can show *why*
 * something failed.
 * All network work is blocking — call from a background thread.
 */
object ParentApi {

    private const val TAG = "ParentApi"
    /**
     * Used as both connect and read timeout in request, but only as the connect timeout for
     * uploads.
     */
    private const val TIMEOUT_MS = 15_000
    // Uploads get a much longer read timeout than the other calls.
    private const val UPLOAD_READ_TIMEOUT_MS = 300_000
    /**
     * Each read fills at most this many bytes, so onProgress fires once per chunk of up to 64 KiB.
     */
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * The system property overrides the default. Every path passed in starts with "/", so a base
     * ending in "/" would produce a double slash.
     */
    private fun baseUrl() = System.getProperty("guardian.parentApi", "https://parent-api.example/guardian/api")

    /**
     * Fail.code is the HTTP status when the server answered with a non-2xx code, 401 when no
     * parent token is stored, and 0 for network, parse or missing-field failures.
     */
    sealed class Outcome<out T> {
        data class Ok<T>(val value: T) : Outcome<T>()
        data class Fail(val code: Int, val message: String) : Outcome<Nothing>()
    }

    /** Exchanges the account password for a parent token. */
    fun login(context: Context, password: String): Outcome<String> {
        // auth = false because this call is how a token is obtained, so none is sent.
        val r = request(context, "POST", "/login",
            JSONObject().put("password", password).put("want_token", true), auth = false)
        return when (r) {
            is Outcome.Ok -> {
                // An unparseable body and a missing key both end up as "", which becomes Fail(0)
                // below.
                val token = try { JSONObject(r.value).optString("token") } catch (e: Exception) { "" }
                if (token.isEmpty()) Outcome.Fail(0, "no token in login response")
                else Outcome.Ok(token)
            }
            is Outcome.Fail -> r
        }
    }

    fun getConfig(context: Context): Outcome<JSONObject> = json(request(context, "GET", "/config"))

    fun putConfig(context: Context, body: JSONObject): Outcome<JSONObject> =
        json(request(context, "PUT", "/config", body))

    fun alerts(context: Context): Outcome<JSONObject> = json(request(context, "GET", "/alerts"))

    /**
     * Returns the raw response text unparsed; any 2xx counts as success.
     */
    fun ack(context: Context, uuid: String): Outcome<String> =
        request(context, "POST", "/alert/ack", JSONObject().put("uuid", uuid))

    fun deleteApp(context: Context, id: String): Outcome<String> =
        request(context, "DELETE", "/apps/$id")

    fun regenerateDeviceToken(context: Context): Outcome<String> =
        when (val r = json(request(context, "POST", "/token/regenerate"))) {
            is Outcome.Ok -> {
                // optString gives "" when the key is absent, so a response without a token becomes
                // Fail(0).
                val token = r.value.optString("token")
                if (token.isEmpty()) Outcome.Fail(0, "no token in response") else Outcome.Ok(token)
            }
            is Outcome.Fail -> r
        }

    fun changePassword(context: Context, current: String, new: String): Outcome<String> =
        request(context, "POST", "/password",
            JSONObject().put("current", current).put("new", new))

    /** Revokes this device's parent token on the server. */
    fun revokeParentToken(context: Context): Outcome<String> {
        // Read here because the token goes in the JSON body; request reads it again for the
        // header.
        val token = ParentStore(context).token() ?: return Outcome.Fail(401, "not logged in")
        return request(context, "POST", "/parent-token/revoke", JSONObject().put("token", token))
    }

    /** Registers this device's FCM token for pushes. */
    fun registerFcm(context: Context, fcmToken: String): Outcome<String> =
        request(context, "POST", "/push/fcm", JSONObject().put("token", fcmToken))

    /**
     * Uploads an APK picked from content [uri] as a streaming multipart POST.
     * [onProgress] receives (bytesSent, totalBytes) on the calling thread; the
     * total is the picked file's size, or -1 when the provider doesn't report it.
     */
    fun uploadApk(
        context: Context,
        label: String,
        uri: Uri,
        onProgress: (sent: Long, total: Long) -> Unit
    ): Outcome<JSONObject> {
        // Checked before any connection or stream is opened, so a logged-out caller costs no I/O.
        val token = ParentStore(context).token() ?: return Outcome.Fail(401, "not logged in")
        val resolver = context.contentResolver
        // A size of 0 or more selects fixed-length mode below; -1 selects chunked mode.
        val size = querySize(resolver, uri) // -1 → fall back to chunked streaming

        // Using nanoTime keeps the boundary distinct per call.
        val boundary = "----guardian-${System.nanoTime()}"
        // The label part comes first, then the file part's headers; the file bytes follow directly
        // after the blank line.
        val preamble = buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"label\"\r\n\r\n")
            append(label).append("\r\n")
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"app.apk\"\r\n")
            append("Content-Type: application/vnd.android.package-archive\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        // The leading CRLF ends the file part before the closing delimiter.
        val epilogue = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

        return try {
            val conn = (URL("${baseUrl()}/apps").openConnection() as HttpURLConnection)
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = UPLOAD_READ_TIMEOUT_MS
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                if (size >= 0) {
                    // The declared length must equal the bytes actually written. For example, a
                    // 180-byte preamble, a 1,000,000-byte file and a 40-byte epilogue give
                    // 1,000,220. If the provider's size is wrong, the write fails and the catch
                    // below returns Fail(0).
                    conn.setFixedLengthStreamingMode(preamble.size + size + epilogue.size)
                } else {
                    // Passing 0 lets the platform pick its default chunk size.
                    conn.setChunkedStreamingMode(0)
                }
                // Returning here still runs the finally block, so the connection is disconnected.
                val input = resolver.openInputStream(uri)
                    ?: return Outcome.Fail(0, "cannot open selected file")
                conn.outputStream.use { out ->
                    out.write(preamble)
                    var sent = 0L
                    input.use { inp ->
                        val buf = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val n = inp.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            sent += n
                            // The total passed is the queried size, so it stays -1 throughout a
                            // chunked upload.
                            onProgress(sent, size)
                        }
                    }
                    out.write(epilogue)
                }
                // Reading responseCode completes the request and waits up to
                // UPLOAD_READ_TIMEOUT_MS for the server.
                val code = conn.responseCode
                if (code !in 200..299) {
                    Log.w(TAG, "POST /apps: HTTP $code")
                    return Outcome.Fail(code, "HTTP $code")
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                // A 2xx reply that is not a JSON object is reported as Fail(0) rather than Ok.
                try { Outcome.Ok(JSONObject(text)) }
                catch (e: Exception) { Outcome.Fail(0, "bad response") }
            } finally {
                // Runs on the early returns as well as on normal completion and exceptions.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Only the exception class is logged; the message is only passed to the caller.
            Log.w(TAG, "POST /apps failed: ${e.javaClass.simpleName}")
            Outcome.Fail(0, "network: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Content length of [uri], or -1 when the provider doesn't report it or the query fails. */
    private fun querySize(resolver: ContentResolver, uri: Uri): Long =
        try {
            // A null cursor, an empty cursor or a null SIZE column all yield -1, and so does any
            // exception.
            resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
            } ?: -1L
        } catch (e: Exception) {
            -1L
        }

    /** Parses a JSON object response, converting every failure cause into [Outcome.Fail]. */
    private fun json(r: Outcome<String>): Outcome<JSONObject> = when (r) {
        is Outcome.Ok -> try { Outcome.Ok(JSONObject(r.value)) }
                         catch (e: Exception) { Outcome.Fail(0, "bad response") }
        is Outcome.Fail -> r
    }

    /**
     * Every exception, including malformed URLs and I/O errors, is turned into Fail(0) by the
     * outer catch rather than thrown.
     */
    private fun request(
        context: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
        auth: Boolean = true
    ): Outcome<String> {
        return try {
            val conn = (URL("${baseUrl()}$path").openConnection() as HttpURLConnection)
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.requestMethod = method
                // The token is checked after the connection object is created, so the Fail(401)
                // return goes through finally and disconnects.
                if (auth) {
                    val token = ParentStore(context).token()
                        ?: return Outcome.Fail(401, "not logged in")
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // doOutput must be set before the stream is opened; GET and DELETE calls here
                    // pass no body.
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // The error body is never read, so the caller sees only the status code.
                if (code !in 200..299) {
                    Log.w(TAG, "$method $path: HTTP $code")
                    return Outcome.Fail(code, "HTTP $code")
                }
                // Success is returned as raw text; parsing is left to json or to the caller.
                Outcome.Ok(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "$method $path failed: ${e.javaClass.simpleName}")
            Outcome.Fail(0, "network: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
