package com.torteren.guardian

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The kid browser's domain whitelist, kept as a JSON array in
 * SharedPreferences and replaced whole by each applied sync.
 */
class DomainStore(private val context: Context) {

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Entry(
        val domain: String,
        val label: String,
        val includeSubdomains: Boolean,
    ) {
        fun display(): String = label.ifBlank { domain }
    }

    fun list(): List<Entry> {
        val raw = prefs().getString(KEY_DOMAINS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                Entry(
                    domain = o.optString("domain"),
                    label = o.optString("label"),
                    includeSubdomains = o.optBoolean("include_subdomains", false),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Replace the WHOLE list in one write. */
    fun replaceAll(entries: List<Entry>) {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(
                JSONObject()
                    .put("domain", e.domain)
                    .put("label", e.label)
                    .put("include_subdomains", e.includeSubdomains)
            )
        }
        prefs().edit().putString(KEY_DOMAINS, arr.toString()).apply()
    }

    /** The host equals a listed domain, or is a subdomain of one that includes subdomains. */
    fun isAllowedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val h = host.lowercase()
        return list().any { e ->
            val d = e.domain.lowercase()
            h == d || (e.includeSubdomains && h.endsWith(".$d"))
        }
    }

    companion object {
        private const val PREFS = "domains"
        private const val KEY_DOMAINS = "domains_json"
    }
}
