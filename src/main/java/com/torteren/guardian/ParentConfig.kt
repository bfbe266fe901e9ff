/*
 * Converts the family configuration between JSON and Kotlin value classes. parse reads the
 * contacts, domains, apps, appstatus and status sections of a JSON object into one Model, filling
 * in defaults for anything missing or malformed. putBody builds JSON in the other direction for an
 * update, but carries only kid mode, contacts and domains. The nested classes are immutable data
 * holders and the object keeps no state, so the two functions can be called in any order.
 */
package com.torteren.guardian

import org.json.JSONArray
import org.json.JSONObject

/**
 * The family rules as the parent portal sees them.
 */
object ParentConfig {
    data class Contact(
        val name: String,
        val number: String,
        val allowCalls: Boolean,
        val allowTexts: Boolean,
    ) {
        /**
         * A blank or whitespace-only name falls back to the bare number. Otherwise both are
         * joined, so name "Gran" and number "123" give "Gran — 123".
         */
        fun display(): String = if (name.isBlank()) number else "$name — $number"
    }

    data class Domain(
        val domain: String,
        val label: String,
        val includeSubdomains: Boolean,
    ) {
        /**
         * Mirrors Contact.display: a blank label yields just the domain, otherwise "label —
         * domain".
         */
        fun display(): String = if (label.isBlank()) domain else "$label — $domain"
    }

    /**
     * parse builds every list and map here fresh, so they are empty rather than null when their
     * JSON section is absent.
     */
    data class Model(
        val version: Int,
        val kidMode: Boolean,
        val contacts: List<Contact>,
        val domains: List<Domain>,
        val apps: List<App>,
        // Reported install state per app id.
        val appStatus: Map<String, AppState>,
        val deviceToken: String,
        // Per-device sync status: device id -> {last_sync, vc}.
        val status: Map<String, SyncStatus>,
    )

    data class SyncStatus(val lastSync: String, val vc: Long)

    data class App(
        val id: String,
        val label: String,
        val sha256: String,
        val size: Long,
        val uploadedAt: String,
    )

    data class AppState(
        val packageName: String,
        val versionCode: Long,
        val state: String,
        val error: String,
        val updatedAt: String,
    )

    /** Parses a family config body. Every field is optional; missing ones get defaults. */
    fun parse(json: JSONObject): Model {
        val contacts = mutableListOf<Contact>()
        /**
         * optJSONArray gives null for a missing or non-array "contacts", which leaves the list
         * empty. Entries that are not objects are skipped. Unlike domains and apps, a contact with
         * a blank number is still kept.
         */
        json.optJSONArray("contacts")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                contacts.add(
                    Contact(
                        name = o.optString("name").trim(),
                        number = o.optString("number").trim(),
                        allowCalls = o.optBoolean("allow_calls", false),
                        allowTexts = o.optBoolean("allow_texts", false),
                    )
                )
            }
        }
        val domains = mutableListOf<Domain>()
        json.optJSONArray("domains")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The domain is trimmed before the emptiness check, so "  " counts as empty and
                // the entry is dropped.
                val d = o.optString("domain").trim()
                if (d.isEmpty()) continue
                // A missing include_subdomains defaults to true, whereas a missing contact
                // allow_calls or allow_texts defaults to false.
                domains.add(
                    Domain(
                        domain = d,
                        label = o.optString("label").trim(),
                        includeSubdomains = o.optBoolean("include_subdomains", true),
                    )
                )
            }
        }
        val apps = mutableListOf<App>()
        json.optJSONArray("apps")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Only the id is trimmed and required. Label, sha256 and uploaded_at are stored
                // exactly as sent, and a missing size becomes 0.
                val id = o.optString("id").trim()
                if (id.isEmpty()) continue
                apps.add(
                    App(
                        id = id,
                        label = o.optString("label"),
                        sha256 = o.optString("sha256"),
                        size = o.optLong("size", 0),
                        uploadedAt = o.optString("uploaded_at"),
                    )
                )
            }
        }
        val appStatus = mutableMapOf<String, AppState>()
        /**
         * Each key of the "appstatus" object becomes the map key, matched against App.id. Values
         * that are not objects are ignored, and a missing version_code becomes 0.
         */
        json.optJSONObject("appstatus")?.let { obj ->
            for (id in obj.keys()) {
                val o = obj.optJSONObject(id) ?: continue
                appStatus[id] = AppState(
                    packageName = o.optString("package"),
                    versionCode = o.optLong("version_code", 0),
                    state = o.optString("state"),
                    error = o.optString("error"),
                    updatedAt = o.optString("updated_at"),
                )
            }
        }
        val status = mutableMapOf<String, SyncStatus>()
        json.optJSONObject("status")?.let { obj ->
            for (dev in obj.keys()) {
                val o = obj.optJSONObject(dev) ?: continue
                status[dev] = SyncStatus(lastSync = o.optString("last_sync"), vc = o.optLong("vc", 0))
            }
        }
        /**
         * Top-level defaults are version 0, kid mode on, and an empty token when "token" is
         * absent.
         */
        return Model(
            version = json.optInt("version", 0),
            kidMode = json.optBoolean("kid_mode", true),
            contacts = contacts,
            domains = domains,
            apps = apps,
            appStatus = appStatus,
            deviceToken = json.optString("token"),
            status = status,
        )
    }

    /** Update body carrying kid mode, contacts and domains. A domain's label is sent only when not blank. */
    fun putBody(
        kidMode: Boolean,
        contacts: List<Contact>,
        domains: List<Domain>,
    ): JSONObject = JSONObject()
        .put("kid_mode", kidMode)
        .put(
            "contacts",
            JSONArray().also { arr ->
                for (c in contacts) arr.put(
                    JSONObject()
                        .put("name", c.name)
                        .put("number", c.number)
                        .put("allow_calls", c.allowCalls)
                        .put("allow_texts", c.allowTexts)
                )
            }
        )
        .put(
            "domains",
            JSONArray().also { arr ->
                for (d in domains) arr.put(
                    JSONObject()
                        .put("domain", d.domain)
                        .put("include_subdomains", d.includeSubdomains)
                        .also { if (d.label.isNotBlank()) it.put("label", d.label) }
                )
            }
        )
}
