package com.torteren.guardian

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Device-sync state in SharedPreferences: the bearer token, the last
 * successfully applied config version, and a human-readable status line.
 */
class SyncStore(private val context: Context) {

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /** Bearer token, or null if none is set. */
    fun token(): String? = prefs().getString("token", null)

    fun setToken(raw: String) {
        prefs().edit().putString("token", raw.trim()).apply()
    }

    fun hasToken(): Boolean = !token().isNullOrBlank()

    /** Last applied config version, or -1 if never applied. */
    fun lastAppliedVersion(): Int = prefs().getInt("last_version", -1)

    fun setLastAppliedVersion(v: Int) {
        prefs().edit().putInt("last_version", v).apply()
    }

    fun lastSyncMs(): Long = prefs().getLong("last_sync_ms", 0L)

    fun lastError(): String? = prefs().getString("last_error", null)

    fun recordSuccess() {
        prefs().edit()
            .putLong("last_sync_ms", System.currentTimeMillis())
            .remove("last_error")
            .apply()
    }

    fun recordError(message: String) {
        prefs().edit().putString("last_error", message).apply()
    }

    /** Status text: last sync time and version, plus the last error on a second line if any. */
    fun statusLine(): String {
        val when_ = lastSyncMs()
        val whenStr = if (when_ == 0L) "never"
                      else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                          .format(Date(when_))
        val version = lastAppliedVersion()
        val vStr = if (version < 0) "" else " (v$version)"
        val err = lastError()
        return "Last sync: $whenStr$vStr" +
            (if (err != null) "\nLast error: $err" else "")
    }
}
