package com.torteren.guardian

import android.os.Looper
import com.torteren.guardian.stubs.GuardianStubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server on a free port and points the app's settings at it. */
fun startServer(dataDir: File, password: String = "secret"): GuardianStubServer {
    val server = GuardianStubServer(0, password, dataDir).start()
    val base = "http://127.0.0.1:${server.port}/guardian"
    System.setProperty("guardian.parentApi", "$base/api")
    System.setProperty("guardian.syncApi", "$base/api")
    System.setProperty("guardian.versionUrl", "$base/guardian-version.json")
    return server
}

/** One plain call to the stand-in, as another client would make it; returns (code, body). */
fun http(method: String, path: String, token: String? = null, body: JSONObject? = null): Pair<Int, String> {
    val conn = URL(System.getProperty("guardian.parentApi") + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    val code = conn.responseCode
    val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
    return code to text
}

/** A fresh parent token from the stand-in. */
fun parentToken(password: String = "secret"): String =
    JSONObject(http("POST", "/login", body = JSONObject().put("password", password).put("want_token", true)).second)
        .getString("token")

/** The stand-in's config as the parent sees it. */
fun serverConfig(): JSONObject = JSONObject(http("GET", "/config", parentToken()).second)

/** Runs the main looper until [done] holds (work hops back from worker threads), or fails after 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
