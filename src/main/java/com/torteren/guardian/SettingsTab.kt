/*
 * Renders the settings tab from the loaded config model in three cards. The phone card shows and
 * regenerates the device token, lists each device's last sync and app version, and saves kid mode.
 * The account card changes the password or revokes the parent token and logs out; the app card
 * compares the installed version code with the update manifest and, for a newer build, downloads
 * it and opens the installer.
 */
package com.torteren.guardian

import android.graphics.Typeface
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView

/** Parent tab for the child's phone link (device token, sync, kid mode) and the account (password, update, log out). */
class SettingsTab(private val host: ParentMainActivity) {

    fun render(container: LinearLayout) =
        host.renderConfig(container, ParentMainActivity.TAB_SETTINGS) { renderLoaded(container, it) }

    private fun renderLoaded(container: LinearLayout, model: ParentConfig.Model) {
        container.addView(host.heading("Child's phone"))
        val phone = Ui.addCard(container)
        phone.addView(host.muted("Device token — type it on the child's phone"))
        val token = host.label(model.deviceToken, size = 16f).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        phone.addView(token, host.formParams(topDp = 4))
        phone.addView(host.button("Regenerate") {
            // On success the label shows the returned token in place, without redrawing the tab.
            host.call(block = { ParentApi.regenerateDeviceToken(host) }, onOk = {
                token.text = it
                host.toast("New token — enter it on the child's phone")
            })
        }, wrapParams())
        // status maps each device key to its last report; an empty map means no device has synced.
        if (model.status.isEmpty()) phone.addView(host.muted("Not synced yet"), host.formParams())
        model.status.forEach { (device, s) ->
            phone.addView(host.muted("$device: last sync ${s.lastSync} · app version ${s.vc}"), host.formParams())
        }
        phone.addView(Ui.checkBox(host, "Kid mode", model.kidMode).apply {
            // Toggling saves the whole config at once, passing the model's contacts and domains
            // through unchanged.
            setOnCheckedChangeListener { _, on -> host.saveConfig(on, model.contacts, model.domains) }
        }, host.formParams())

        container.addView(host.heading("Account"))
        val pw = Ui.addCard(container)
        val current = passwordInput("Current password")
        val new = passwordInput("New password")
        pw.addView(current, host.formParams(0))
        pw.addView(new, host.formParams())
        pw.addView(host.primaryButton("Change password") {
            val cur = current.text.toString()
            val next = new.text.toString()
            // Both fields must be non-blank; isBlank also rejects a password made only of spaces.
            if (cur.isBlank() || next.isBlank()) { host.toast("Enter both passwords"); return@primaryButton }
            // treat401AsError sends a 401 to onFail, where it is taken to mean the current
            // password was wrong.
            host.call(
                block = { ParentApi.changePassword(host, cur, next) },
                treat401AsError = true,
                onFail = { host.toast(if (it.code == 401) "Current password is wrong" else "Error: ${it.message}") },
                onOk = {
                    current.text.clear()
                    new.text.clear()
                    host.toast("Password changed")
                },
            )
        }, host.formParams())
        pw.addView(host.button("Log out") {
            // The local logout runs only in onOk, after the server call to revoke the parent token
            // succeeds.
            host.call(block = { ParentApi.revokeParentToken(host) }, onOk = { host.logout() })
        }, wrapParams())

        container.addView(host.heading("App"))
        val app = Ui.addCard(container)
        // The installed version code is read once per render and compared with the manifest's
        // version code on each check.
        val installed = host.packageManager.getPackageInfo(host.packageName, 0)
        val update = host.muted("Version ${installed.versionName} (${installed.longVersionCode})")
        app.addView(update)
        app.addView(host.button("Check for updates") {
            checkForUpdate(update, installed.longVersionCode)
        }, wrapParams())
    }

    /** Fetches the manifest; when it names a newer build, downloads it (resuming) and opens the installer. */
    private fun checkForUpdate(status: TextView, installed: Long) {
        status.text = "Checking…"
        Thread {
            val info = Updater.fetchInfo()
            // A null manifest shows "Up to date" in the same way as a build that is not newer.
            if (info == null || !Updater.isNewer(info.versionCode, installed)) {
                host.runOnUiThread { status.text = "Up to date" }
                return@Thread
            }
            // download reports progress from this worker thread and returns null on success or a
            // failure text.
            val failure = Updater.download(host, info) { got, total ->
                host.runOnUiThread { status.text = "Downloading ${info.versionName}… ${progressText(host, got, total)}" }
            }
            host.runOnUiThread {
                if (failure != null) {
                    status.text = "Update failed: $failure"
                } else {
                    status.text = "Version ${info.versionName} downloaded"
                    // The installer is opened on the finished file only when download returned no
                    // failure.
                    host.startActivity(Updater.installIntent(host, Updater.finalFile(host)))
                }
            }
        }.start()
    }

    private fun passwordInput(hint: String) = Ui.input(host, hint).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    private fun wrapParams() = host.rowParams().apply { topMargin = host.dp(8) }
}
