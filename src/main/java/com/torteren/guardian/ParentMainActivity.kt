package com.torteren.guardian

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * The parent's main screen. A tab row swaps the panels (alerts,
 * contacts, web, apps, settings); this holder owns the few things the
 * panels share — the last fetched config, the logout, and the view
 * helpers.
 *
 * Network calls run off the UI thread through [call], which hops the
 * result back and bails out if the screen is gone.
 */
class ParentMainActivity : Activity() {

    lateinit var store: ParentStore

    /** The last config fetched from the server. */
    var config: ParentConfig.Model? = null

    private lateinit var tabs: List<Tab>
    private lateinit var content: LinearLayout
    private var currentTab = 0
    private var resumedOnce = false

    // One instance per tab for the screen's lifetime.
    private val alertsTab = AlertsTab(this)
    private val contactsTab = ContactsTab(this)
    private val webTab = WebTab(this)
    private val appsTab = AppsTab(this)
    private val settingsTab = SettingsTab(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ParentStore(this)
        if (!store.hasToken()) {
            startActivity(Intent(this, ParentLoginActivity::class.java))
            finish()
            return
        }

        val pad = dp(16)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(12), pad, 0)
            addView(Ui.title(this@ParentMainActivity, getString(R.string.app_name)))
        }

        // Tab row: pill buttons, wrapped in a horizontal scroller.
        val tabRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(12), 0, dp(12))
        }
        tabs = listOf("Alerts", "Contacts", "Web", "Apps", "Settings")
            .mapIndexed { i, name ->
                val label = TextView(this).apply {
                    text = name
                    textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD
                }
                // Alerts carries the unacked count.
                val badge = if (i == TAB_ALERTS) {
                    TextView(this).apply {
                        textSize = 11f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(Color.WHITE)
                        background = Ui.rounded(this@ParentMainActivity, Ui.BADGE, 9)
                        setPadding(dp(6), dp(1), dp(6), dp(1))
                        visibility = View.GONE
                    }
                } else null
                val pill = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(14), dp(7), dp(14), dp(7))
                    addView(label)
                    badge?.let { addView(it, rowParams(startDp = 5)) }
                    setOnClickListener { selectTab(i) }
                }
                tabRow.addView(pill, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6) })
                Tab(pill, label, badge)
            }
        root.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabRow)
        })

        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(
            ScrollView(this).apply { addView(content) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )

        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.WINDOW_BG)
            addView(root, LinearLayout.LayoutParams(-1, -1))
        }
        setContentView(outer)
        // Pad for the system bars.
        EdgeToEdge.install(this, outer)

        ParentPush.ensureChannels(this)
        ParentPush.registerToken(this)

        if (Build.VERSION.SDK_INT >= 33
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }

        selectTab(intent.getIntExtra(EXTRA_TAB, TAB_ALERTS))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With a tab extra, switch to that tab; otherwise refresh the count.
        if (intent.hasExtra(EXTRA_TAB)) selectTab(intent.getIntExtra(EXTRA_TAB, TAB_ALERTS))
        else refreshAlerts()
    }

    override fun onResume() {
        super.onResume()
        // Skip the first resume: onCreate has already rendered the tab.
        if (resumedOnce) refreshAlerts() else resumedOnce = true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PICK_APK && resultCode == RESULT_OK) {
            appsTab.onApkPicked(data?.data)
        }
    }

    // --- tabs --------------------------------------------------------

    fun selectTab(tab: Int) {
        currentTab = tab
        tabs.forEachIndexed { idx, item ->
            val active = idx == tab
            item.pill.background = Ui.rounded(
                this, if (active) Ui.PRIMARY else Color.TRANSPARENT, 18,
            )
            item.label.setTextColor(if (active) Color.WHITE else Ui.TEXT_MUTED)
        }
        content.removeAllViews()
        when (tab) {
            TAB_ALERTS -> alertsTab.render(content)
            TAB_CONTACTS -> contactsTab.render(content)
            TAB_WEB -> webTab.render(content)
            TAB_APPS -> appsTab.render(content)
            TAB_SETTINGS -> settingsTab.render(content)
        }
    }

    /** Re-render the current tab (after an edit that needs a re-fetch or redraw). */
    fun rerender() = selectTab(currentTab)

    /** Shows the unacked count on the Alerts tab badge. */
    fun setAlertsCount(unacked: Int) {
        tabs[TAB_ALERTS].badge?.apply {
            text = unacked.toString()
            visibility = if (unacked > 0) View.VISIBLE else View.GONE
        }
    }

    /** Keep the Alerts badge up to date while another tab is open. */
    fun refreshAlerts() {
        if (currentTab == TAB_ALERTS) return rerender()
        call(
            block = { ParentApi.alerts(this) },
            onFail = {},
            onOk = { reply ->
                val feed = try {
                    Alerts.parse(reply)
                } catch (_: Exception) {
                    return@call
                }
                setAlertsCount(feed.unacked)
            },
        )
    }

    /** True while [tab] is the selected tab. */
    fun isCurrent(tab: Int) = currentTab == tab

    // --- shared networking + config ----------------------------------

    /**
     * Run [block] on a worker thread and hand the result back on the UI
     * thread, unless the screen is finishing or destroyed. A 401 logs
     * out unless [treat401AsError] is set; other failures go to
     * [onFail], or to a toast when it is null.
     */
    fun <T> call(
        block: () -> ParentApi.Outcome<T>,
        treat401AsError: Boolean = false,
        onFail: ((ParentApi.Outcome.Fail) -> Unit)? = null,
        onOk: (T) -> Unit,
    ) {
        Thread {
            val result = block()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is ParentApi.Outcome.Ok -> onOk(result.value)
                    is ParentApi.Outcome.Fail ->
                        if (result.code == 401 && !treat401AsError) {
                            toast("Logged out — app access was revoked")
                            logout()
                        } else if (onFail != null) {
                            onFail(result)
                        } else {
                            toast("Error: ${result.message}")
                        }
                }
            }
        }.start()
    }

    /** Fetch the config, keep it in [config] and hand it to [then]. */
    fun refreshConfig(then: (ParentConfig.Model) -> Unit) = call(
        block = { ParentApi.getConfig(this) },
        onOk = { reply ->
            val parsed = try {
                ParentConfig.parse(reply)
            } catch (_: Exception) {
                null
            }
            if (parsed == null) {
                toast("Bad config response")
            } else {
                config = parsed
                then(parsed)
            }
        },
    )

    /** A config panel's render: "Loading…", then [draw] with the fresh config while [tab] is still current. */
    fun renderConfig(container: LinearLayout, tab: Int, draw: (ParentConfig.Model) -> Unit) {
        container.removeAllViews()
        container.addView(muted("Loading…"))
        refreshConfig { model ->
            if (!isCurrent(tab)) return@refreshConfig
            container.removeAllViews()
            draw(model)
        }
    }

    /** PUT the config and re-read it so the panel shows what was stored. */
    fun saveConfig(
        kidMode: Boolean,
        contacts: List<ParentConfig.Contact>,
        domains: List<ParentConfig.Domain>,
    ) = call(
        block = { ParentApi.putConfig(this, ParentConfig.putBody(kidMode, contacts, domains)) },
        onOk = { refreshConfig { rerender() } },
    )

    fun logout() {
        store.clearToken()
        startActivity(Intent(this, ParentLoginActivity::class.java))
        finish()
    }

    // --- view helpers shared by the panels ---------------------------

    fun dp(v: Int) = Ui.dp(this, v)

    fun button(label: String, onClick: () -> Unit) = Ui.secondaryButton(this, label, onClick)

    fun primaryButton(label: String, onClick: () -> Unit) = Ui.primaryButton(this, label, onClick)

    fun label(text: String, size: Float = 15f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Ui.TEXT)
    }

    fun muted(text: String, size: Float = 13f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Ui.TEXT_MUTED)
    }

    fun heading(text: String) = Ui.section(this, text)

    /** LayoutParams for a full-width form row with a top margin. */
    fun formParams(topDp: Int = 8) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(topDp) }

    /** LayoutParams for a wrap-content row in a horizontal LinearLayout. */
    fun rowParams(startDp: Int = 0) =
        LinearLayout.LayoutParams(-2, -2).apply {
            leftMargin = dp(startDp)
        }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private class Tab(val pill: LinearLayout, val label: TextView, val badge: TextView?)

    companion object {
        const val TAB_ALERTS = 0
        const val TAB_CONTACTS = 1
        const val TAB_WEB = 2
        const val TAB_APPS = 3
        const val TAB_SETTINGS = 4
        const val EXTRA_TAB = "tab"

        const val REQ_PICK_APK = 3002
        private const val REQ_NOTIFICATIONS = 3001
    }
}
