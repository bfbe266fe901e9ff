/*
 * Keeps app records as one JSON array string in private SharedPreferences. Nothing is cached:
 * every read parses the whole array again. put and remove each read the list, change it in memory
 * and write the whole array back through save. Malformed objects and blank ids are skipped on
 * read, and any parse failure reads as an empty list.
 */
package com.torteren.guardian

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persistent store of app entries, kept as a JSON array in SharedPreferences.
 * Each entry maps a stable id to its label, sha256, package name and version
 * code, and records the per-app install state and last error.
 *
 * States:
 *  - [STATE_INSTALLED]
 *  - [STATE_FAILED]
 *  - [STATE_REMOVED]
 */
class AppStore(private val context: Context) {

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Entry(
        val id: String,
        val label: String,
        val sha256: String,
        val packageName: String,
        val versionCode: Long,
        val state: String,
        val error: String
    ) {
        // Falls back to the id when the label is empty or only whitespace.
        fun display(): String = label.ifBlank { id }
    }

    fun list(): List<Entry> {
        val raw = prefs().getString(KEY_APPS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries whose trimmed id is empty are dropped; other missing fields become empty
                // strings, and a missing version code becomes 0.
                val id = o.optString("id").trim()
                if (id.isEmpty()) null else Entry(
                    id = id,
                    label = o.optString("label"),
                    sha256 = o.optString("sha256"),
                    packageName = o.optString("package"),
                    versionCode = o.optLong("version_code", 0),
                    state = o.optString("state"),
                    error = o.optString("error")
                )
            }
        } catch (_: Exception) {
            // A parse error, such as stored text that is not a JSON array, makes the whole list
            // read as empty rather than partial.
            emptyList()
        }
    }

    fun get(id: String): Entry? = list().firstOrNull { it.id == id }

    @Throws(JSONException::class)
    fun put(entry: Entry) {
        // Drops every entry with the same id and appends the new one, so an updated entry moves to
        // the end.
        save(list().filterNot { it.id == entry.id } + entry)
    }

    @Throws(JSONException::class)
    fun remove(id: String) {
        save(list().filterNot { it.id == id })
    }

    @Throws(JSONException::class)
    private fun save(entries: List<Entry>) {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("label", e.label)
                    .put("sha256", e.sha256)
                    .put("package", e.packageName)
                    .put("version_code", e.versionCode)
                    .put("state", e.state)
                    .put("error", e.error)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk later.
        prefs().edit().putString(KEY_APPS, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "apps"
        private const val KEY_APPS = "apps_json"

        /**
         * list stores whatever state string it reads and does not check it against these values.
         */
        const val STATE_INSTALLED = "installed"
        const val STATE_FAILED = "failed"
        const val STATE_REMOVED = "removed"
    }
}
