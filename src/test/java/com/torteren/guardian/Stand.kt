package com.torteren.guardian

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torteren.guardian.stubs.GuardianStubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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

/** MainActivity as the owner screen: this app made the device owner first. */
fun ownerScreen(): Activity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(app, GuardianAdminReceiver::class.java))
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Every view under [v], [v] first. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The first text, button or field on [activity]'s screen showing [text] or with it as hint. */
fun find(activity: Activity, text: String): TextView? = views(activity.window.decorView)
    .filterIsInstance<TextView>().firstOrNull { it.text.toString() == text || it.hint?.toString() == text }

/** Clicks what [find] finds and runs what the click posted. */
fun click(activity: Activity, label: String) {
    find(activity, label)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** All the text on [activity]'s screen. */
fun screenText(activity: Activity): String =
    views(activity.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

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
