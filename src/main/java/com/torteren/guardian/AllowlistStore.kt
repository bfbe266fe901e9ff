package com.torteren.guardian

import android.content.Context
import android.telephony.TelephonyManager

/**
 * A caller is allowed only if the number is on the allowlist (stored in
 * normalized form). An empty allowlist therefore allows *nothing*.
 *
 * Emergency numbers are checked separately by [isEmergency].
 */
class AllowlistStore(private val context: Context) {

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stored normalized numbers, sorted. */
    fun list(): Set<String> = prefs().getStringSet(KEY_NUMBERS, emptySet())!!.toSortedSet()

    fun add(raw: String) {
        val n = normalize(raw)
        if (n.removePrefix("+").isEmpty()) return
        val set = prefs().getStringSet(KEY_NUMBERS, emptySet())!!.toMutableSet()
        set.add(n)
        prefs().edit().putStringSet(KEY_NUMBERS, set).apply()
    }

    /**
     * Replace the WHOLE allowlist in one write. Entries are normalized the same
     * way as [add], entries without digits are dropped and duplicates collapse.
     */
    fun replaceAll(raw: Collection<String>) {
        val normalized = raw.map { normalize(it) }.filter { it.removePrefix("+").isNotEmpty() }.toSet()
        prefs().edit().putStringSet(KEY_NUMBERS, normalized).apply()
    }

    fun remove(raw: String) {
        val n = normalize(raw)
        val set = prefs().getStringSet(KEY_NUMBERS, emptySet())!!.toMutableSet()
        set.remove(n) // exact match on the normalized form
        prefs().edit().putStringSet(KEY_NUMBERS, set).apply()
    }

    /**
     * Is this caller allowed through the gate?
     *
     * Matching compares the trailing 10 digits, so the same number written
     * with different separators or a local trunk digit still matches:
     * "0722111222" matches a stored "+40722111222" (they differ only in the
     * leading 0 → +40), while 0722 111 222 does NOT match +40722 111 223.
     */
    fun isAllowed(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        val n = normalize(raw)
        val suffix = last10(n)
        return list().any { stored ->
            stored == n || (suffix.isNotEmpty() && last10(stored) == suffix)
        }
    }

    fun isEmergency(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.isEmergencyNumber(raw)
        } catch (e: Exception) {
            normalize(raw).removePrefix("+") in FALLBACK_EMERGENCY
        }
    }

    companion object {
        private const val PREFS = "allowlist"
        private const val KEY_NUMBERS = "numbers"

        // Fallback if TelephonyManager.isEmergencyNumber fails.
        private val FALLBACK_EMERGENCY = setOf("911", "112")

        /** Keep leading '+' (E.164), drop every non-digit; "0..." stays a local trunk number. */
        fun normalize(raw: String): String {
            val hasPlus = raw.trim().startsWith("+")
            val digits = raw.filter { it.isDigit() }
            return if (hasPlus) "+$digits" else digits
        }

        /** Comparison form: the trailing digits of a normalized number (all of them for short codes). */
        private fun last10(normalized: String): String =
            normalized.removePrefix("+").takeLast(10)
    }
}
