// Stands in for Guardian's parent, sync and download servers (for tests and local runs).
// Everything is kept in memory; downloads and alerts.json come from the data folder.
package com.torteren.guardian.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GuardianStubServer(port: Int, password: String, private val dataDir: File) {

    private class App(val id: String, val label: String, val bytes: ByteArray, val sha256: String, val uploadedAt: String)

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json")

    private val requestedPort = port
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private var currentPassword = password
    private val parentTokens = mutableSetOf<String>()
    private var version = 1
    private var kidMode = true
    private var contacts = JSONArray()
    private var domains = JSONArray()
    private val apps = LinkedHashMap<String, App>()
    private val appStatus = JSONObject()
    private val status = JSONObject()
    private var alerts: MutableList<JSONObject>? = null

    /** The current device token. */
    @Volatile var deviceToken: String = hex(32)
        private set

    /** The last push token registered through POST /push/fcm. */
    @Volatile var pushToken: String? = null
        private set

    /** The bound port once started. */
    val port: Int get() = server?.address?.port ?: requestedPort

    fun start(): GuardianStubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        val pool = Executors.newFixedThreadPool(4)
        s.executor = pool
        s.createContext("/guardian/") { ex -> handle(ex) }
        s.start()
        server = s
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (path.startsWith("/guardian/api/")) {
                val body = ex.requestBody.use { it.readBytes() }
                val reply = try {
                    synchronized(this) { api(ex, ex.requestMethod, path.removePrefix("/guardian/api"), body) }
                } catch (e: JSONException) {
                    fail(400, "bad request: ${e.message}")
                }
                send(ex, reply)
            } else {
                download(ex, path.removePrefix("/guardian/"))
            }
        } catch (e: Exception) {
            try { send(ex, fail(500, e.toString())) } catch (ignored: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, m: String, p: String, body: ByteArray): Reply {
        if (m == "POST" && p == "/login") {
            if (json(body).optString("password") != currentPassword) return fail(401, "wrong password")
            val token = hex(32)
            parentTokens.add(token)
            return ok(JSONObject().put("token", token))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = p.trim('/').split('/')
        if (p == "/sync" || (s[0] == "apps" && s.size == 3)) {
            if (token != deviceToken) return fail(401, "bad device token")
            return when {
                m == "GET" && p == "/sync" -> sync(ex.requestURI.rawQuery)
                m == "GET" && s[2] == "apk" -> apps[s[1]]?.let { Reply(200, it.bytes, "application/vnd.android.package-archive") }
                    ?: fail(404, "no such app")
                m == "POST" && s[2] == "status" -> {
                    val o = json(body)
                    appStatus.put(s[1], JSONObject()
                        .put("package", o.optString("package"))
                        .put("version_code", o.optLong("version_code", 0))
                        .put("state", o.optString("state"))
                        .put("error", o.optString("error"))
                        .put("updated_at", now()))
                    ok(JSONObject())
                }
                else -> fail(404, "not found")
            }
        }
        if (token == null || token !in parentTokens) return fail(401, "bad parent token")
        return when {
            m == "GET" && p == "/config" -> ok(config())
            m == "PUT" && p == "/config" -> {
                val o = json(body)
                kidMode = o.optBoolean("kid_mode", kidMode)
                contacts = o.optJSONArray("contacts") ?: contacts
                domains = o.optJSONArray("domains") ?: domains
                version++
                ok(config())
            }
            m == "GET" && p == "/alerts" -> {
                val list = alerts().sortedByDescending { it.optLong("ts", 0) }
                ok(JSONObject().put("alerts", JSONArray(list)))
            }
            m == "POST" && p == "/alert/ack" -> {
                val uuid = json(body).optString("uuid")
                val alert = alerts().firstOrNull { it.optString("uuid") == uuid } ?: return fail(404, "no such alert")
                alert.put("acked", true)
                ok(JSONObject())
            }
            m == "POST" && p == "/apps" -> upload(ex.requestHeaders.getFirst("Content-Type") ?: "", body)
            m == "DELETE" && s[0] == "apps" && s.size == 2 -> {
                if (apps.remove(s[1]) == null) return fail(404, "no such app")
                appStatus.remove(s[1])
                ok(JSONObject())
            }
            m == "POST" && p == "/token/regenerate" -> {
                deviceToken = hex(32)
                ok(JSONObject().put("token", deviceToken))
            }
            m == "POST" && p == "/password" -> {
                val o = json(body)
                if (o.optString("current") != currentPassword) return fail(401, "wrong password")
                val new = o.optString("new")
                if (new.isBlank()) return fail(400, "blank password")
                currentPassword = new
                ok(JSONObject())
            }
            m == "POST" && p == "/parent-token/revoke" -> {
                parentTokens.remove(json(body).optString("token"))
                ok(JSONObject())
            }
            m == "POST" && p == "/push/fcm" -> {
                pushToken = json(body).optString("token")
                ok(JSONObject())
            }
            else -> fail(404, "not found")
        }
    }

    private fun sync(query: String?): Reply {
        val vc = query.orEmpty().split('&').firstOrNull { it.startsWith("vc=") }
            ?.removePrefix("vc=")?.toLongOrNull() ?: 0L
        status.put("device", JSONObject().put("last_sync", now()).put("vc", vc))
        val list = JSONArray()
        for (a in apps.values) list.put(JSONObject().put("id", a.id).put("label", a.label).put("sha256", a.sha256))
        return ok(JSONObject()
            .put("version", version)
            .put("contacts", contacts)
            .put("domains", domains)
            .put("apps", list))
    }

    private fun config(): JSONObject {
        val list = JSONArray()
        for (a in apps.values) list.put(appJson(a))
        return JSONObject()
            .put("version", version)
            .put("kid_mode", kidMode)
            .put("contacts", contacts)
            .put("domains", domains)
            .put("apps", list)
            .put("appstatus", appStatus)
            .put("token", deviceToken)
            .put("status", status)
    }

    private fun appJson(a: App): JSONObject = JSONObject()
        .put("id", a.id)
        .put("label", a.label)
        .put("sha256", a.sha256)
        .put("size", a.bytes.size.toLong())
        .put("uploaded_at", a.uploadedAt)

    /** Parses multipart/form-data (parts `label` and `file`) as bytes. */
    private fun upload(contentType: String, body: ByteArray): Reply {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: return fail(400, "not multipart")
        val delim = "--$boundary".toByteArray(Charsets.UTF_8)
        val next = "\r\n--$boundary".toByteArray(Charsets.UTF_8)
        val parts = mutableMapOf<String, ByteArray>()
        var pos = indexOf(body, delim, 0)
        if (pos < 0) return fail(400, "no parts")
        pos += delim.size
        while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) return fail(400, "bad part")
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val start = headerEnd + 4
            val end = indexOf(body, next, start)
            if (end < 0) return fail(400, "unterminated part")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(start, end)
            pos = end + next.size
        }
        val file = parts["file"] ?: return fail(400, "no file part")
        val label = parts["label"]?.toString(Charsets.UTF_8) ?: return fail(400, "no label part")
        val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        val app = App(hex(8), label, file, sha, now())
        apps[app.id] = app
        return ok(appJson(app))
    }

    private fun alerts(): MutableList<JSONObject> = alerts ?: run {
        val f = File(dataDir, "alerts.json")
        val list = mutableListOf<JSONObject>()
        if (f.isFile) {
            val arr = JSONObject(f.readText()).optJSONArray("alerts") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (!o.has("acked")) o.put("acked", false)
                list.add(o)
            }
        }
        alerts = list
        list
    }

    /** Serves a file of the data folder, honouring `Range: bytes=N-`. */
    private fun download(ex: HttpExchange, name: String) {
        val f = File(dataDir, name)
        if (ex.requestMethod != "GET" || name.isEmpty() || name.contains('/') || name.contains("..") || !f.isFile) {
            send(ex, fail(404, "not found"))
            return
        }
        val size = f.length()
        val range = ex.requestHeaders.getFirst("Range")
        val from = range?.let { Regex("bytes=(\\d+)-$").find(it.trim())?.groupValues?.get(1)?.toLongOrNull() } ?: 0L
        ex.responseHeaders.set("Content-Type", if (name.endsWith(".json")) "application/json" else "application/octet-stream")
        if (range != null && from >= size) {
            ex.responseHeaders.set("Content-Range", "bytes */$size")
            send(ex, fail(416, "range not satisfiable"))
            return
        }
        if (range != null) {
            ex.responseHeaders.set("Content-Range", "bytes $from-${size - 1}/$size")
            ex.sendResponseHeaders(206, size - from)
        } else {
            ex.sendResponseHeaders(200, if (size == 0L) -1 else size)
        }
        FileInputStream(f).use { input ->
            input.channel.position(from)
            ex.responseBody.use { input.copyTo(it) }
        }
    }

    private fun send(ex: HttpExchange, r: Reply) {
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun ok(o: JSONObject) = Reply(200, o.toString().toByteArray(Charsets.UTF_8))

    private fun fail(code: Int, message: String) =
        Reply(code, JSONObject().put("error", message).toString().toByteArray(Charsets.UTF_8))

    private fun json(body: ByteArray) = JSONObject(String(body, Charsets.UTF_8))

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

/** Runs the stand-in on its own: `port password dataDir`; serves until killed. */
fun main(args: Array<String>) {
    require(args.size == 3) { "usage: GuardianStubServer <port> <password> <dataDir>" }
    val server = GuardianStubServer(args[0].toInt(), args[1], File(args[2])).start()
    println("Guardian stand-in on http://127.0.0.1:${server.port}/guardian")
    Thread.currentThread().join()
}
