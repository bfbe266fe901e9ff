/*
 * Builds the alerts tab: render shows a loading line, fetches the feed through host.call, then
 * clears the container, updates the tab's unacked count and adds one card per alert. Each card
 * shows a severity chip, relative time, title, an optional quoted snippet and an optional
 * resources box; its Acknowledge button posts the ack and then redraws the tab through the host.
 */
package com.torteren.guardian

import android.widget.LinearLayout

/** Parent tab listing the child's alerts, newest first, with acknowledge. */
class AlertsTab(private val host: ParentMainActivity) {

    fun render(container: LinearLayout) {
        container.removeAllViews()
        container.addView(host.muted("Loading…"))
        host.call(block = { ParentApi.alerts(host) }) { reply ->
            if (!host.isCurrent(ParentMainActivity.TAB_ALERTS)) return@call
            val feed = Alerts.parse(reply)
            host.setAlertsCount(feed.unacked)
            container.removeAllViews()
            if (feed.alerts.isEmpty()) {
                container.addView(Ui.emptyState(host, "No alerts — all quiet."))
            }
            feed.alerts.forEach { card(container, it) }
        }
    }

    private fun card(container: LinearLayout, a: Alerts.Alert) {
        val card = Ui.addCard(container)
        val top = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        // Only severities 1 and 2 get their own chips; every other value, including the parser's
        // default of 3, shows as digest.
        top.addView(when (a.severity) {
            1 -> Ui.chip(host, "urgent", Ui.BADGE)
            2 -> Ui.chip(host, "alert", Ui.PRIMARY)
            else -> Ui.chip(host, "digest", Ui.TEXT_MUTED)
        })
        top.addView(host.muted(Ui.relativeTime(a.ts)), host.rowParams(startDp = 8))
        card.addView(top)
        card.addView(host.label(a.title, size = 16f), host.formParams(topDp = 6))
        if (a.snippet.isNotBlank()) {
            card.addView(host.label("“${a.snippet}”", size = 14f).apply {
                background = Ui.rounded(host, Ui.SNIPPET_BG, 8)
                setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8))
            }, host.formParams(topDp = 6))
        }
        if (a.resources.isNotBlank()) {
            val help = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(host, Ui.CRISIS_BG, 8)
                setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8))
            }
            help.addView(host.label(a.resources, size = 14f).apply { setTextColor(Ui.CRISIS_TEXT) })
            card.addView(help, host.formParams(topDp = 6))
        }
        if (!a.acked) {
            card.addView(host.button("Acknowledge") {
                // The card is not changed in place; after a successful ack the whole tab is
                // redrawn through the host.
                host.call(block = { ParentApi.ack(host, a.uuid) }) { host.rerender() }
            }, host.formParams())
        }
    }
}
