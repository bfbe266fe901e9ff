/*
 * Renders the contacts tab from the loaded config model: an add form, then one card per contact,
 * shown either as a view row with call and text toggles or as an edit form for name and number.
 * Every change builds a new full contacts list and sends it through host.saveConfig with the
 * model's kid mode and domains. The editing index is the only state kept between renders and picks
 * which row, if any, is shown as a form.
 */
package com.torteren.guardian

import android.text.InputType
import android.widget.LinearLayout

/** Parent tab for editing the contacts who may call or text the child's phone. */
class ContactsTab(private val host: ParentMainActivity) {
    private var editing = -1   // index of the contacts row currently being edited, or -1

    fun render(container: LinearLayout) =
        host.renderConfig(container, ParentMainActivity.TAB_CONTACTS) { renderLoaded(container, it) }

    private fun renderLoaded(container: LinearLayout, model: ParentConfig.Model) {
        container.addView(host.heading("Add contact"))
        val add = Ui.addCard(container)
        val nameInput = Ui.input(host, "Name (optional)")
        val numberInput = Ui.input(host, "Phone number").apply { inputType = InputType.TYPE_CLASS_PHONE }
        val calls = Ui.checkBox(host, "Allow calls", true)
        val texts = Ui.checkBox(host, "Allow texts", true)
        add.addView(nameInput, host.formParams(0))
        add.addView(numberInput, host.formParams())
        add.addView(calls, host.formParams(topDp = 4))
        add.addView(texts)
        add.addView(host.primaryButton("Add") {
            val number = numberInput.text.toString().trim()
            // A blank number is refused before any save; the name may be empty.
            if (number.isEmpty()) { host.toast("Enter a number"); return@primaryButton }
            // Any save closes an open edit form, so the next render shows every row in view mode.
            editing = -1
            save(model, model.contacts + ParentConfig.Contact(
                nameInput.text.toString().trim(), number, calls.isChecked, texts.isChecked))
        }, host.formParams())

        container.addView(host.heading("Contacts (${model.contacts.size})"))
        if (model.contacts.isEmpty()) {
            container.addView(Ui.emptyState(host, "No contacts yet — only the numbers listed here can call or text."))
        }
        // Rows are matched to editing by position: with editing 2 the third contact is drawn as a
        // form and all others as view rows.
        model.contacts.forEachIndexed { i, c ->
            if (i == editing) editRow(container, model, i, c) else viewRow(container, model, i, c)
        }
    }

    private fun viewRow(container: LinearLayout, model: ParentConfig.Model,
                        i: Int, c: ParentConfig.Contact) {
        val row = Ui.addCard(container)
        row.addView(host.label(c.display(), size = 16f))
        row.addView(Ui.checkBox(host, "Allow calls", c.allowCalls).apply {
            // Each toggle saves at once, replacing only contact i with a changed copy; turning off
            // calls for contact 1 sends the list with just that entry altered.
            setOnCheckedChangeListener { _, on -> save(model, replaced(model, i, c.copy(allowCalls = on))) }
        }, host.formParams(topDp = 4))
        row.addView(Ui.checkBox(host, "Allow texts", c.allowTexts).apply {
            setOnCheckedChangeListener { _, on -> save(model, replaced(model, i, c.copy(allowTexts = on))) }
        })

        val actions = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(host.button("Edit") { editing = i; host.rerender() })
        actions.addView(host.button("Remove") {
            editing = -1
            // Removal keeps every contact except index i, so with three contacts and i = 1 the
            // saved list holds the first and third.
            save(model, model.contacts.filterIndexed { idx, _ -> idx != i })
        }, host.rowParams(startDp = 8))
        row.addView(actions, host.formParams(topDp = 6))
    }

    private fun editRow(container: LinearLayout, model: ParentConfig.Model,
                        i: Int, c: ParentConfig.Contact) {
        val row = Ui.addCard(container)
        val nameInput = Ui.input(host, "Name (optional)").apply { setText(c.name) }
        val numberInput = Ui.input(host, "Number").apply {
            inputType = InputType.TYPE_CLASS_PHONE
            setText(c.number)
        }
        row.addView(nameInput, host.formParams(0))
        row.addView(numberInput, host.formParams())
        val actions = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(host.primaryButton("Save") {
            val number = numberInput.text.toString().trim()
            if (number.isEmpty()) { host.toast("Enter a number"); return@primaryButton }
            editing = -1
            // Only name and number change; copy keeps the contact's call and text permissions.
            save(model, replaced(model, i, c.copy(name = nameInput.text.toString().trim(), number = number)))
        })
        // Cancel saves nothing; it only closes the form and redraws.
        actions.addView(host.button("Cancel") { editing = -1; host.rerender() }, host.rowParams(startDp = 8))
        row.addView(actions, host.formParams())
    }

    private fun save(model: ParentConfig.Model, contacts: List<ParentConfig.Contact>) {
        // saveConfig takes the whole config, so kid mode and domains are passed through unchanged
        // from the model.
        host.saveConfig(model.kidMode, contacts, model.domains)
    }

    private fun replaced(model: ParentConfig.Model, index: Int, value: ParentConfig.Contact) =
        model.contacts.mapIndexed { i, c -> if (i == index) value else c }
}
