/*
 * Turns a GET /alerts reply into a list of Alert values; AlertsTab parses each reply and reads
 * alerts and unacked from the result.
 */
package com.torteren.guardian

import org.json.JSONObject

/** The parent's alert feed, as GET /alerts returns it. */
class Alerts(val alerts: List<Alert>) {

    data class Alert(
        val uuid: String,
        val severity: Int,
        val title: String,
        val snippet: String,
        val resources: String,
        val ts: Long,
        val acked: Boolean,
    )

    /** How many alerts are not yet acknowledged. */
    val unacked: Int get() = alerts.count { !it.acked }

    companion object {
        /**
         * Parsing is lenient: a missing "alerts" array gives an empty feed, a non-object element
         * is skipped, and missing fields become "" for strings, severity 3, ts 0 and acked false,
         * so {"alerts":[{"uuid":"a"}]} yields one unacked alert with severity 3.
         */
        fun parse(json: JSONObject): Alerts {
            val list = mutableListOf<Alert>()
            json.optJSONArray("alerts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    list.add(
                        Alert(
                            uuid = o.optString("uuid"),
                            severity = o.optInt("severity", 3),
                            title = o.optString("title"),
                            snippet = o.optString("snippet"),
                            resources = o.optString("resources"),
                            ts = o.optLong("ts", 0),
                            acked = o.optBoolean("acked", false),
                        )
                    )
                }
            }
            return Alerts(list)
        }
    }
}
