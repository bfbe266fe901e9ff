/*
 * Shows the parent's list of allowed domains for the kid browser, with an add form, one card per
 * domain, and in-place editing of one row at a time. render shows a loading note, fetches the
 * config through the host, and draws the tab only if the host still reports tab 2 as current.
 * Every change builds a new domain list and passes it, with the model's kidMode and contacts, to
 * saveConfig. The editing index picks which row draws as an edit form on the next render.
 */
package com.torteren.guardian

import android.widget.LinearLayout

/** Parent tab for editing the kid browser's domain list. */
class WebTab(private val host: ParentMainActivity) {
    private var editing = -1   // index of the domains row currently being edited, or -1

    fun render(container: LinearLayout) {
        container.removeAllViews()
        container.addView(host.muted("Loading…"))
        host.refreshConfig { model ->
            if (!host.isCurrent(2)) return@refreshConfig
            container.removeAllViews()
            renderLoaded(container, model)
        }
    }

    private fun renderLoaded(container: LinearLayout, model: ParentConfig.Model) {
        container.addView(host.heading("Add domain"))
        val add = Ui.addCard(container)
        val domainInput = Ui.input(host, "Domain (e.g. coolmathgames.com)").apply {
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        val labelInput = Ui.input(host, "Label (optional)")
        val sub = Ui.checkBox(host, "Include subdomains", true)
        add.addView(domainInput, host.formParams(0))
        add.addView(labelInput, host.formParams())
        add.addView(sub, host.formParams(topDp = 4))
        add.addView(host.primaryButton("Add") {
            val dom = domainInput.text.toString().trim()
            if (dom.isEmpty()) { host.toast("Enter a domain"); return@primaryButton }
            // Clears any open edit form before the save, so no row reopens in edit mode after the
            // new domain is appended.
            editing = -1
            save(model, model.domains + ParentConfig.Domain(
                dom, labelInput.text.toString().trim(), sub.isChecked))
        }, host.formParams())

        container.addView(host.heading("Domains (${model.domains.size})"))
        if (model.domains.isEmpty()) {
            container.addView(Ui.emptyState(host, "No domains yet — the kid browser only opens what's listed here."))
        }
        model.domains.forEachIndexed { i, d ->
            if (i == editing) editRow(container, model, i, d) else viewRow(container, model, i, d)
        }
    }

    private fun viewRow(container: LinearLayout, model: ParentConfig.Model,
                        i: Int, d: ParentConfig.Domain) {
        val row = Ui.addCard(container)
        row.addView(host.label(d.label.ifBlank { d.domain }, size = 16f))
        if (d.label.isNotBlank()) row.addView(host.muted(d.domain, size = 14f))
        val sub = Ui.checkBox(host, "Include subdomains", d.includeSubdomains).apply {
            setOnCheckedChangeListener { _, on ->
                save(model, replaced(model.domains, i, d.copy(includeSubdomains = on)))
            }
        }
        row.addView(sub, host.formParams(topDp = 4))

        val actions = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        // Only one row can be edited at a time, because editing holds a single index; rerender
        // draws this row again through editRow.
        actions.addView(host.button("Edit") { editing = i; host.rerender() })
        actions.addView(host.button("Remove") {
            // Removing shifts later indices down by one, so a kept index would point at the wrong
            // row. For example, keeping editing = 2 after removing row 0 would open the row that
            // was at index 3.
            editing = -1
            save(model, model.domains.filterIndexed { idx, _ -> idx != i })
        }, host.rowParams(startDp = 8))
        row.addView(actions, host.formParams(topDp = 6))
    }

    private fun editRow(container: LinearLayout, model: ParentConfig.Model,
                        i: Int, d: ParentConfig.Domain) {
        val row = Ui.addCard(container)
        val domainInput = Ui.input(host, "Domain").apply {
            inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
            setText(d.domain)
        }
        val labelInput = Ui.input(host, "Label (optional)").apply { setText(d.label) }
        row.addView(domainInput, host.formParams(0))
        row.addView(labelInput, host.formParams())
        val actions = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(host.primaryButton("Save") {
            val dom = domainInput.text.toString().trim()
            if (dom.isEmpty()) { host.toast("Enter a domain"); return@primaryButton }
            editing = -1
            // copy keeps includeSubdomains as it was, so only the domain and label change.
            save(model, replaced(model.domains, i,
                d.copy(domain = dom, label = labelInput.text.toString().trim())))
        })
        actions.addView(host.button("Cancel") { editing = -1; host.rerender() }, host.rowParams(startDp = 8))
        row.addView(actions, host.formParams())
    }

    /**
     * kidMode and contacts are passed through unchanged, so only the domain list differs in the
     * saved config.
     */
    private fun save(model: ParentConfig.Model, domains: List<ParentConfig.Domain>) {
        host.saveConfig(model.kidMode, model.contacts, domains)
    }

    /**
     * Returns a new list of the same size. If index is out of range, nothing is replaced and the
     * result equals the input.
     */
    private fun <T> replaced(list: List<T>, index: Int, value: T): List<T> =
        list.mapIndexed { i, v -> if (i == index) value else v }
}
