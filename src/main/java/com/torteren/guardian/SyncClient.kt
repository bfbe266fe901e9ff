/*
 * Runs one sync pass: sync reads the device token from SyncStore, fetches the config over HTTP and
 * passes the parsed JSON to apply. apply replaces the call allowlist and domain list only on a new
 * version, then always passes the apps array to AppInstaller. Every failure path goes through
 * fail, which logs and records the error in SyncStore, while a completed apply records success.
 */
package com.torteren.guardian

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * One pass of the sync protocol:
 *
 *   GET <BASE_URL>/sync?app=guardian&vc=<app versionCode>
 *   Authorization: Bearer <device token>
 *
 *   200 {"version":N,
 *        "contacts":[{"number":"...","allow_calls":true}],
 *        "domains":[{"domain":"...","label":"","include_subdomains":false}],
 *        "apps":[...]}
 *       → contacts with allow_calls=true become the complete call allowlist;
 *         domains replace the DomainStore entries; apps are handed to AppInstaller.
 *   401       → non-retryable failure (token rejected)
 *   anything else, or a network error → retryable failure
 *
 * Config is applied only when the response "version" differs from the last
 * applied one; apps are handed over on every pass regardless.
 */
object SyncClient {

    /**
     * Read on every access, so setting the system property redirects later passes; the default is
     * used when the property is unset.
     */
    val BASE_URL: String get() = System.getProperty("guardian.syncApi", "https://sync-host.example/guardian/api")
    private const val TAG = "SyncClient"
    private const val TIMEOUT_MS = 15_000

    sealed class Result {
        /** applied = config version was new and contacts/domains were replaced */
        data class Success(val version: Int, val applied: Boolean) : Result()
        /**
         * retryable is true for network errors and non-401 statuses, and false for a missing
         * token, a 401 or an unusable body.
         */
        data class Failure(val message: String, val retryable: Boolean) : Result()
    }

    fun sync(context: Context): Result {
        val store = SyncStore(context)
        val token = store.token()
        // Null, empty and whitespace-only tokens all stop here, before any network call.
        if (token.isNullOrBlank()) return fail(store, "no device token set", retryable = false)

        // Any lookup error sends vc=0 rather than aborting the pass.
        val appVersionCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) {
            0L
        }

        // Set only on the 200 branch; every other branch returns, so body is definitely assigned
        // after the try.
        val body: String
        try {
            val url = java.net.URL("$BASE_URL/sync?app=guardian&vc=$appVersionCode")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                val code = conn.responseCode
                when {
                    code == HttpURLConnection.HTTP_OK -> {
                        // A read error here is caught below and reported as a retryable network
                        // failure.
                        body = conn.inputStream.bufferedReader().use { it.readText() }
                    }
                    code == HttpURLConnection.HTTP_UNAUTHORIZED ->
                        return fail(store, "unauthorized (check token)", retryable = false)
                    else ->
                        return fail(store, "HTTP $code", retryable = true)
                }
            } finally {
                // Runs on every branch, including the early returns inside when.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when the exception has no message.
            return fail(store, "network: ${e.message ?: e.javaClass.simpleName}", retryable = true)
        }

        return try {
            apply(context, store, JSONObject(body))
        } catch (e: Exception) {
            // Covers malformed JSON and a missing or non-integer "version"; the same body would
            // fail again, so no retry.
            fail(store, "bad response: ${e.message}", retryable = false)
        }
    }

    private fun apply(context: Context, store: SyncStore, json: JSONObject): Result {
        val version = json.getInt("version")
        var applied = false

        // Equal versions skip both replacements; for example, last applied 7 and response 7 leave
        // the stores untouched even if the arrays differ.
        if (version != store.lastAppliedVersion()) {
            val contacts = json.optJSONArray("contacts")
            val numbers = mutableListOf<String>()
            if (contacts != null) {
                for (i in 0 until contacts.length()) {
                    val c = contacts.optJSONObject(i) ?: continue
                    // A contact without allow_calls counts as false and is left out; elements that
                    // are not objects are skipped.
                    if (!c.optBoolean("allow_calls", false)) continue
                    val number = c.optString("number").trim()
                    if (number.isNotEmpty()) numbers.add(number)
                }
            }
            // Called even with an empty list, so a new version with no allowed contacts clears the
            // allowlist.
            AllowlistStore(context).replaceAll(numbers)

            val domains = json.optJSONArray("domains")
            val parsed = mutableListOf<DomainStore.Entry>()
            if (domains != null) {
                for (i in 0 until domains.length()) {
                    val d = domains.optJSONObject(i) ?: continue
                    val domain = d.optString("domain").trim()
                    if (domain.isEmpty()) continue
                    parsed.add(
                        DomainStore.Entry(
                            domain = domain,
                            label = d.optString("label").trim(),
                            includeSubdomains = d.optBoolean("include_subdomains", false),
                        )
                    )
                }
            }
            // A missing or empty domains array on a new version likewise empties the store.
            DomainStore(context).replaceAll(parsed)

            // Saved only after both replacements succeed; if either throws, the old version stays
            // and the next pass applies again.
            store.setLastAppliedVersion(version)
            applied = true
            Log.i(TAG, "applied config v$version: ${numbers.size} numbers, ${parsed.size} domains")
        } else {
            Log.i(TAG, "config v$version unchanged, skipping apply")
        }

        // Apps are applied on every pass, whatever the config version.
        try {
            // A null token becomes an empty string, and errors here are only logged, so the pass
            // still succeeds.
            AppInstaller.applyApps(context, store.token() ?: "", json.optJSONArray("apps"))
        } catch (e: Exception) {
            Log.w(TAG, "app apply failed", e)
        }

        store.recordSuccess()
        return Result.Success(version, applied)
    }

    private fun fail(store: SyncStore, message: String, retryable: Boolean): Result {
        Log.w(TAG, "sync failed: $message")
        store.recordError(message)
        return Result.Failure(message, retryable)
    }
}
