/*
 * Builds a scrolling control screen in code and ties its buttons to the lockdown, role, allowlist
 * and sync helpers. Every action ends by calling refresh(), which rereads those helpers and the
 * domain and app stores and rewrites the status texts and allowlist rows. Slow calls for Private
 * DNS and manual sync run on plain background threads and return to the UI thread before touching
 * views. onCreate assigns every view and helper field before refresh can run, and onResume and
 * onActivityResult call refresh again.
 */
package com.torteren.guardian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Owner screen: used when this app is the device owner.
 * Offers role requests, lockdown and Private DNS controls, allowlist
 * management and remote sync. Status is rechecked on every refresh.
 */
class MainActivity : Activity() {

    // When the app is not the device owner, onCreate forwards to the parent
    // screens instead of building this one.
    private lateinit var lockdown: LockdownManager

    /**
     * These lateinit fields are assigned only on the device-owner path of onCreate, and refresh
     * reads every one of them, so nothing may call refresh before that path completes.
     */
    private lateinit var roles: RoleRequestHelper
    private lateinit var allowlist: AllowlistStore
    private lateinit var syncStore: SyncStore
    private lateinit var statusView: TextView
    private lateinit var syncStatusView: TextView
    private lateinit var allowlistContainer: LinearLayout
    private lateinit var numberInput: EditText
    private lateinit var tokenInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockdown = LockdownManager(this)
        if (!lockdown.isDeviceOwner()) {
            val next = if (ParentStore(this).hasToken()) ParentMainActivity::class.java
                       else ParentLoginActivity::class.java
            startActivity(Intent(this, next))
            // Calling finish() inside onCreate means onResume does not follow, so refresh never
            // touches the fields that were left unassigned.
            finish()
            return
        }
        roles = RoleRequestHelper(this)
        allowlist = AllowlistStore(this)
        syncStore = SyncStore(this)

        // Converts 16 density-independent units to pixels; at a density of 2.0 the padding is 32
        // px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        root.addView(Ui.title(this, getString(R.string.app_name)))
        statusView = TextView(this).apply { textSize = 14f; root.addView(this) }

        // Role grants come back through onActivityResult, which refreshes the status lines.
        root.addView(button("Request roles") { roles.requestMissingRoles(this) })
        root.addView(button("Apply lockdown") {
            val ok = lockdown.applyLockdown()
            // A false result from either lockdown call is reported as the app not being device
            // owner.
            toast(if (ok) "Lockdown applied" else "Not device owner")
            refresh()
        })
        root.addView(button("Lift lockdown") {
            val ok = lockdown.liftLockdown()
            toast(if (ok) "Lockdown lifted" else "Not device owner")
            refresh()
        })
        root.addView(button("Set family DNS") {
            toast("Setting Private DNS…")
            // setFamilyDns returns null on success or an error text; toast and refresh touch
            // views, so they are posted back with runOnUiThread.
            Thread {
                val err = lockdown.setFamilyDns()
                runOnUiThread {
                    toast(if (err == null) "Private DNS set" else "DNS: $err")
                    refresh()
                }
            }.start()
        })

        root.addView(TextView(this).apply {
            text = "\nAllowlist"
            textSize = 18f
        })
        numberInput = EditText(this).apply {
            hint = "Phone number"
            inputType = InputType.TYPE_CLASS_PHONE
            root.addView(this)
        }
        root.addView(button("Add number") {
            val n = numberInput.text.toString()
            // Blank input is rejected before the store is touched; a valid entry clears the field
            // and redraws the list.
            if (n.isBlank()) {
                toast("Enter a number")
            } else {
                allowlist.add(n)
                numberInput.setText("")
                refresh()
            }
        })
        allowlistContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            root.addView(this)
        }

        // ---- Remote sync ----
        root.addView(TextView(this).apply {
            text = "\nRemote sync"
            textSize = 18f
        })
        tokenInput = EditText(this).apply {
            hint = "Device token (from parent portal)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Shows the saved token if one exists; otherwise the field starts empty.
            setText(syncStore.token().orEmpty())
            root.addView(this)
        }
        root.addView(button("Save token") {
            // Trimming makes a whitespace-only entry count as empty.
            val t = tokenInput.text.toString().trim()
            if (t.isEmpty()) {
                toast("Enter the device token")
            } else {
                // The token is stored before either sync job is queued, so it is already saved
                // when the work is enqueued.
                syncStore.setToken(t)
                SyncWorker.enqueuePeriodic(this)
                SyncWorker.enqueueExpedited(this)
                toast("Token saved, sync scheduled")
                refresh()
            }
        })
        root.addView(button("Sync now") {
            toast("Syncing…")
            Thread {
                // The blocking sync call stays off the UI thread; its Result is either Success
                // carrying a version or Failure carrying a message.
                val result = SyncClient.sync(this)
                runOnUiThread {
                    when (result) {
                        is SyncClient.Result.Success -> toast("Synced (v${result.version})")
                        is SyncClient.Result.Failure -> toast("Sync failed: ${result.message}")
                    }
                    refresh()
                }
            }.start()
        })
        syncStatusView = TextView(this).apply { textSize = 14f; root.addView(this) }

        val scroll = ScrollView(this).apply {
            setBackgroundColor(Ui.WINDOW_BG)
            addView(root)
        }
        setContentView(scroll)
        EdgeToEdge.install(this, scroll)
    }

    override fun onResume() {
        super.onResume()
        // Rereading on resume picks up role, owner or DNS changes made while another screen was in
        // front.
        refresh()
    }

    private fun refresh() {
        val lines = buildString {
            appendLine("Device owner: ${yn(lockdown.isDeviceOwner())}")
            appendLine("Call screening role: ${yn(roles.hasScreeningRole())}")
            appendLine("Call redirection role: ${yn(roles.hasRedirectionRole())}")
            appendLine("Restrictions applied: ${yn(lockdown.areRestrictionsApplied())}")
            append("Private DNS: ${lockdown.privateDnsState()}")
        }
        statusView.text = lines

        // Fresh DomainStore and AppStore instances are created on each refresh rather than held as
        // fields.
        val domains = DomainStore(this).list()
        val apps = AppStore(this).list()
        syncStatusView.text = buildString {
            appendLine("Token set: ${yn(syncStore.hasToken())}")
            appendLine(syncStore.statusLine())
            append("Web whitelist: ${domains.size} domain(s)")
            // A domain with includeSubdomains set is shown as its name followed by "
            // (+subdomains)".
            domains.forEach { d -> append("\n  • ${d.domain}${if (d.includeSubdomains) " (+subdomains)" else ""}") }
            append("\nManaged apps: ${apps.size}")
            apps.forEach { a ->
                append("\n  • ${a.display()}: ${a.state}")
                // Package name and version are appended only when a package name is present, and
                // an error line only when the error text is not empty.
                if (a.packageName.isNotEmpty()) append(" — ${a.packageName} v${a.versionCode}")
                if (a.error.isNotEmpty()) append("\n      error: ${a.error}")
            }
        }

        // Clearing first is needed because rows are rebuilt on every refresh; otherwise each call
        // would append a duplicate set.
        allowlistContainer.removeAllViews()
        val numbers = allowlist.list()
        if (numbers.isEmpty()) {
            allowlistContainer.addView(TextView(this).apply { text = "(no numbers)" })
        } else {
            numbers.forEach { num ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                row.addView(TextView(this).apply {
                    text = num
                    textSize = 16f
                    // Zero width with weight 1 lets the number take all leftover width, which
                    // pushes the Remove button to the row's right edge.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                row.addView(Ui.secondaryButton(this, "Remove") {
                    // Each row's lambda captures its own number, so Remove deletes exactly that
                    // entry and then redraws the list.
                    allowlist.remove(num)
                    refresh()
                })
                allowlistContainer.addView(row)
            }
        }
    }

    private fun button(label: String, onClick: () -> Unit): Button =
        Ui.secondaryButton(this, label, onClick)

    /**
     * Yields "YES" for true and "no" for false.
     */
    private fun yn(b: Boolean) = if (b) "YES" else "no"

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Role request results
        if (requestCode == 1001 || requestCode == 1002) {
            // resultCode is not checked because refresh reads the current role state directly;
            // other request codes are ignored.
            refresh()
        }
    }
}
