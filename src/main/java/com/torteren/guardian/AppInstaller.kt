package com.torteren.guardian

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the managed apps in line with the sync's "apps" list: downloads each
 * new or changed APK (GET <BASE_URL>/apps/<id>/apk), checks its sha256 and
 * installs it silently through a [PackageInstaller] session (the app is the
 * device owner); uninstalls apps no longer listed. Each state goes into
 * [AppStore] and to the server (POST <BASE_URL>/apps/<id>/status). While a
 * session awaits its result the entry's state is empty.
 */
object AppInstaller {

    private const val TAG = "AppInstaller"
    private const val EXTRA_ID = "app_id"

    /** Sends [ResultReceiver]'s reports one at a time, so they reach the server in order. */
    private val reporter = Executors.newSingleThreadExecutor()

    /** Applies [apps] ({id, label, sha256} each); null changes nothing. Blocking. */
    fun applyApps(context: Context, token: String, apps: JSONArray?) {
        if (apps == null) return
        val store = AppStore(context)
        val listed = mutableSetOf<String>()
        for (i in 0 until apps.length()) {
            val a = apps.optJSONObject(i) ?: continue
            val id = a.optString("id")
            val sha = a.optString("sha256")
            listed += id
            val old = store.get(id)
            if (old?.state == AppStore.STATE_INSTALLED && old.sha256 == sha) continue
            val entry = AppStore.Entry(id, a.optString("label"), sha, old?.packageName ?: "",
                old?.versionCode ?: 0, AppStore.STATE_FAILED, "")
            try {
                install(context, token, entry)
            } catch (e: Exception) {
                Log.w(TAG, "install of $id failed", e)
                set(context, token, entry.copy(error = e.message ?: e.javaClass.simpleName))
            }
        }
        for (e in store.list()) {
            if (e.id in listed || e.state == AppStore.STATE_REMOVED) continue
            if (e.packageName.isNotEmpty()) {
                // The uninstall result carries no app id, so ResultReceiver ignores it.
                val pi = PendingIntent.getBroadcast(context, 0,
                    Intent(context, ResultReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
                context.packageManager.packageInstaller.uninstall(e.packageName, pi.intentSender)
            }
            set(context, token, e.copy(state = AppStore.STATE_REMOVED, error = ""))
        }
    }

    private fun install(context: Context, token: String, entry: AppStore.Entry) {
        val file = File(context.cacheDir, "app-${entry.id}.apk")
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val conn = open("/apps/${entry.id}/apk", token)
            try {
                DigestInputStream(conn.inputStream, md).use { i -> file.outputStream().use { i.copyTo(it) } }
            } finally {
                conn.disconnect()
            }
            val sha = md.digest().joinToString("") { "%02x".format(it) }
            if (sha != entry.sha256) error("sha256 mismatch: got $sha")
            val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: error("not an APK")
            AppStore(context).put(entry.copy(packageName = info.packageName,
                versionCode = info.longVersionCode, state = ""))
            val installer = context.packageManager.packageInstaller
            val sid = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(sid).use { s ->
                s.openWrite("app.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    s.fsync(out)
                }
                val intent = Intent(context, ResultReceiver::class.java).putExtra(EXTRA_ID, entry.id)
                s.commit(PendingIntent.getBroadcast(context, sid, intent, PendingIntent.FLAG_MUTABLE).intentSender)
            }
        } finally {
            file.delete()
        }
    }

    /** Stores [e] and reports it to the server; a failed report is only logged. */
    private fun set(context: Context, token: String, e: AppStore.Entry) {
        AppStore(context).put(e)
        report(token, e)
    }

    private fun report(token: String, e: AppStore.Entry) {
        try {
            val conn = open("/apps/${e.id}/status", token)
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().put("package", e.packageName).put("version_code", e.versionCode)
                    .put("state", e.state).put("error", e.error)
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                check(conn.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${conn.responseCode}" }
            } finally {
                conn.disconnect()
            }
        } catch (ex: Exception) {
            Log.w(TAG, "status report for ${e.id} failed", ex)
        }
    }

    private fun open(path: String, token: String) =
        (URL(SyncClient.BASE_URL + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $token")
        }

    /** Takes an install session's result: [AppStore.STATE_INSTALLED], or [AppStore.STATE_FAILED] with the installer's message. */
    class ResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val entry = AppStore(context).get(intent.getStringExtra(EXTRA_ID) ?: return) ?: return
            val ok = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) ==
                PackageInstaller.STATUS_SUCCESS
            val result = if (ok) entry.copy(state = AppStore.STATE_INSTALLED, error = "")
            else entry.copy(state = AppStore.STATE_FAILED,
                error = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "")
            AppStore(context).put(result)
            val done = goAsync()
            val token = SyncStore(context).token() ?: ""
            reporter.execute {
                try { report(token, result) } finally { done.finish() }
            }
        }
    }
}
