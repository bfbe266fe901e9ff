/*
 * Persists a single access token in a private preferences file; setToken trims whitespace before
 * saving.
 */
package com.torteren.guardian

import android.content.Context
import android.content.SharedPreferences

/** Stores the parent's access token in private shared preferences. */
class ParentStore(private val context: Context) {
    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun token(): String? = prefs().getString(KEY_TOKEN, null)

    fun setToken(raw: String) =
        prefs().edit().putString(KEY_TOKEN, raw.trim()).apply()

    fun clearToken() = prefs().edit().remove(KEY_TOKEN).apply()

    /**
     * A missing, empty or whitespace-only value all count as no token.
     */
    fun hasToken(): Boolean = !token().isNullOrBlank()

    companion object {
        private const val PREFS = "parent"
        private const val KEY_TOKEN = "token"
    }
}
