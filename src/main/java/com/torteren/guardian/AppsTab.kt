/*
 * Drives the Apps tab in two steps: the add card's button stores the typed label and opens the
 * system document picker for an APK, and onApkPicked later takes the picked Uri, uploads it with
 * live progress and redraws on success. The list shows each uploaded app's size and upload time,
 * plus its install state, package, version code and error once the child's phone has reported it.
 */
package com.torteren.guardian

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.widget.LinearLayout
import android.widget.TextView

/** Parent tab for the apps installed on the child's phone: upload an APK, see its state, remove it. */
class AppsTab(private val host: ParentMainActivity) {
    private var label = ""                 // label typed when the picker was opened
    private var progress: TextView? = null // the add card's status line

    fun render(container: LinearLayout) =
        host.renderConfig(container, ParentMainActivity.TAB_APPS) { renderLoaded(container, it) }

    /** Uploads the APK the picker returned under the typed label, then re-renders. */
    fun onApkPicked(uri: Uri?) {
        // A cancelled picker gives no Uri, so nothing is uploaded and the status line keeps its
        // text.
        if (uri == null) return
        progress?.text = "Uploading…"
        // Progress callbacks are posted to the UI thread; the progress field is read at each
        // update, so the text goes to the status line of the latest render.
        host.call(
            block = {
                ParentApi.uploadApk(host, label, uri) { sent, total ->
                    host.runOnUiThread { progress?.text = "Uploading… ${progressText(host, sent, total)}" }
                }
            },
            onFail = { progress?.text = "Upload failed: ${it.message}" },
            onOk = { host.rerender() },
        )
    }

    private fun renderLoaded(container: LinearLayout, model: ParentConfig.Model) {
        container.addView(host.heading("Add app"))
        val add = Ui.addCard(container)
        val labelInput = Ui.input(host, "Label (e.g. Khan Academy)")
        add.addView(labelInput, host.formParams(0))
        add.addView(host.primaryButton("Choose APK…") {
            // The label is kept in a field because the upload starts later, in onApkPicked, after
            // this click handler has returned.
            label = labelInput.text.toString().trim()
            host.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/vnd.android.package-archive"),
                ParentMainActivity.REQ_PICK_APK,
            )
        }, host.formParams())
        progress = host.muted("").also { add.addView(it, host.formParams(topDp = 4)) }

        container.addView(host.heading("Apps (${model.apps.size})"))
        if (model.apps.isEmpty()) {
            container.addView(Ui.emptyState(host, "No apps yet — upload an APK to install it on the child's phone."))
        }
        for (a in model.apps) {
            val card = Ui.addCard(container)
            card.addView(host.label(a.label, size = 16f))
            card.addView(host.muted("${Formatter.formatShortFileSize(host, a.size)} · uploaded ${a.uploadedAt}"))
            // appStatus is keyed by app id; no entry means the child's phone has not reported this
            // app.
            val s = model.appStatus[a.id]
            card.addView(host.muted(
                if (s == null) "Not on the child's phone yet"
                else "${s.state} · ${s.packageName} (${s.versionCode})" + if (s.error.isBlank()) "" else " · ${s.error}"
            ), host.formParams(topDp = 4))
            card.addView(host.button("Remove") {
                host.call(block = { ParentApi.deleteApp(host, a.id) }, onOk = { host.rerender() })
            }, host.rowParams().apply { topMargin = host.dp(6) })
        }
    }
}

/** "1.2 MB of 3.4 MB", or just "1.2 MB" when [total] is unknown (-1); for upload and download progress. */
internal fun progressText(context: Context, done: Long, total: Long): String {
    val sent = Formatter.formatShortFileSize(context, done)
    // A negative total means unknown, so a total of -1 shows only the sent size with no "of" part.
    return if (total < 0) sent else "$sent of ${Formatter.formatShortFileSize(context, total)}"
}
