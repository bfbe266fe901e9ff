/*
 * Builds a small browser screen entirely in code: a nav bar above a frame that switches between a
 * home list of allowed sites and a WebView. Typed addresses, tile taps and incoming VIEW intents
 * all go through loadUrl. loadUrl only reveals the WebView and starts the load; the WebViewClient
 * then checks the load against DomainStore. The view fields are assigned in onCreate, and every
 * handler relies on that having happened. The home screen is rebuilt from DomainStore and
 * SyncStore each time it is shown and after each sync. Sync runs on a worker thread and posts its
 * result back to the UI thread.
 */
package com.torteren.guardian

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayInputStream

/**
 * The guardian browser: an address bar + a WebView, gated by the domain whitelist.
 *
 * Two-layer gating, both consulting [DomainStore]:
 *  1. [WebViewClient.shouldOverrideUrlLoading] — main-frame NAVIGATION (link
 *     taps, redirects). Cancels navigations to non-whitelisted hosts and never
 *     follows non-web schemes.
 *  2. [WebViewClient.shouldInterceptRequest] — main-frame document loads get
 *     the blocked page when the host isn't whitelisted; iframe/frame loads from
 *     non-whitelisted hosts get an empty response. Other subresources are let
 *     through.
 */
class BrowserActivity : Activity() {

    /**
     * Both stores are created in onCreate before any view, and the WebViewClient callbacks and
     * home screen read them from then on.
     */
    private lateinit var domains: DomainStore
    private lateinit var syncStore: SyncStore
    private lateinit var webView: WebView
    private lateinit var addressBar: EditText
    private lateinit var tileGrid: GridLayout
    private lateinit var syncStatusView: TextView
    private lateinit var syncButton: Button
    private lateinit var homeView: ScrollView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        domains = DomainStore(this)
        syncStore = SyncStore(this)
        // Converts the 8dp padding to pixels; with density 2.75 that is 8 * 2.75 = 22 px.
        val d = resources.displayMetrics.density
        val pad = (8 * d).toInt()

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // --- Nav bar: back / forward / home + address field + go ---
        val nav = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(pad, pad, pad, 0)
            // These lambdas read webView only when tapped, and by then onCreate has assigned it
            // further down.
            addView(toolButton("◀") { if (webView.canGoBack()) webView.goBack() })
            addView(toolButton("▶") { if (webView.canGoForward()) webView.goForward() })
            addView(toolButton("⌂") { showHome() })
            addressBar = EditText(this@BrowserActivity).apply {
                hint = "Address"
                inputType = InputType.TYPE_TEXT_VARIATION_URI
                maxLines = 1
                imeOptions = EditorInfo.IME_ACTION_GO
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // Returning true consumes the action. Both the IME Go action and a hardware Enter
                // key trigger loadFromAddressBar.
                setOnEditorActionListener { _, actionId, event ->
                    val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
                    if (actionId == EditorInfo.IME_ACTION_GO || enter) {
                        loadFromAddressBar(); true
                    } else false
                }
            }
            addView(addressBar)
            addView(toolButton("Go") { loadFromAddressBar() })
        }
        root.addView(nav)

        // --- Content: home view or the web view ---
        val content = FrameLayout(this).apply {
            // A height of 0 with weight 1 makes the content frame take all the vertical space left
            // below the nav bar.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        // Home: sync status, sync button, tile grid of allowed sites.
        homeView = ScrollView(this).apply {
            addView(LinearLayout(this@BrowserActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                syncStatusView = TextView(this@BrowserActivity).apply { textSize = 13f }
                addView(syncStatusView)
                syncButton = Button(this@BrowserActivity).apply {
                    text = "Sync now"
                    setOnClickListener { runSync() }
                }
                addView(syncButton)
                addView(TextView(this@BrowserActivity).apply {
                    text = "Your sites"
                    textSize = 18f
                })
                // Two columns; each tile added in refreshHome uses width 0 with weight 1, so the
                // tiles share the row width evenly.
                tileGrid = GridLayout(this@BrowserActivity).apply { columnCount = 2 }
                addView(tileGrid)
            })
        }
        content.addView(homeView)
        // The WebView starts hidden behind the home view, and setUpWebView must run only after
        // this assignment.
        webView = WebView(this).apply { visibility = View.GONE }
        setUpWebView()
        content.addView(webView)
        root.addView(content)

        setContentView(root)
        EdgeToEdge.install(this, root)

        // Home is populated first, so a launch without a usable link stays on home, while an
        // http(s) link switches to the web view.
        showHome()
        handleViewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleViewIntent(intent)
    }

    /**
     * Opens an http(s) link handed to this activity by a VIEW intent; the load
     * is gated by [DomainStore] the same way in-page navigation is.
     */
    private fun handleViewIntent(intent: Intent?) {
        // A missing intent or one without data does nothing, and non-http(s) schemes are ignored,
        // so the current screen stays as it is.
        val uri = intent?.data ?: return
        if (uri.scheme == "http" || uri.scheme == "https") {
            loadUrl(uri.toString())
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        webView.settings.apply {
            javaScriptEnabled = true   // needed for most real sites
            domStorageEnabled = true
            safeBrowsingEnabled = true // Chromium Safe Browsing on top of ours
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // A null scheme is treated as non-web, so a URL without a scheme is swallowed by
                // returning true.
                val scheme = url.scheme?.lowercase()
                // Non-web schemes (intent:, mailto:, ...) are never followed.
                if (scheme != "http" && scheme != "https") return true

                // Only main-frame navigation gets cancelled here. Iframe loads
                // are gated separately by shouldInterceptRequest.
                if (request.isForMainFrame && !domains.isAllowedHost(url.host)) {
                    // The displayed name falls back to the full URL when the URL has no host.
                    showBlockedPage(url.host ?: url.toString())
                    return true // cancel load
                }
                return false
            }

            // WebView calls this off the UI thread, so DomainStore.isAllowedHost must tolerate
            // being called from a background thread. Returning null lets the network load proceed,
            // while a returned response replaces it.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                // Non-web requests are left alone.
                if (url.scheme?.lowercase() != "http" && url.scheme?.lowercase() != "https") return null

                val host = url.host
                if (request.isForMainFrame) {
                    // The main-document load itself, including redirect
                    // targets, is gated here too, so a whitelisted host
                    // redirecting to a non-whitelisted one is blocked.
                    return if (domains.isAllowedHost(host)) null
                        else htmlResponse(blockedHtml(host ?: url.toString()))
                }

                // Sec-Fetch-Dest tells us what kind of resource this is. 'iframe'
                // and 'frame' are embedded-document loads — same trust model as
                // navigation, so they must also be fully allowlist-gated.
                val dest = request.requestHeaders.entries
                    .firstOrNull { it.key.equals("Sec-Fetch-Dest", ignoreCase = true) }
                    ?.value?.lowercase()
                if (dest == "iframe" || dest == "frame") {
                    // An empty text/plain body makes a blocked frame render blank instead of
                    // showing its content.
                    return if (domains.isAllowedHost(host)) null else emptyResponse()
                }
                return null
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // This runs for each main-frame page start, redirects included, keeping the
                // address bar in step with the page. URLs starting with "data:" are kept out of
                // the bar.
                if (!url.startsWith("data:")) addressBar.setText(url)
            }
        }
        // Downloads aren't allowed.
        webView.setDownloadListener { _, _, _, _, _ ->
            toast("Downloads are blocked")
        }
    }

    private fun loadFromAddressBar() {
        val typed = addressBar.text.toString().trim()
        if (typed.isEmpty()) return
        val url = if (typed.startsWith("http://") || typed.startsWith("https://")) typed
                  else "https://$typed"
        loadUrl(url)
    }

    private fun loadUrl(url: String) {
        showWeb()
        // The main-frame load is gated inside shouldInterceptRequest.
        webView.loadUrl(url)
    }

    /**
     * The card is loaded as inline HTML with no base URL; the caller returns true so the original
     * navigation is cancelled.
     */
    private fun showBlockedPage(host: String) {
        showWeb()
        webView.loadDataWithBaseURL(null, blockedHtml(host), "text/html", "utf-8", null)
    }

    /**
     * Before the host goes into the HTML it is filtered to letters, digits, '.', '-' and ':', so
     * markup characters never reach the page. For example, "ex<b>.com" is shown as "exb.com".
     */
    private fun blockedHtml(host: String) = """
            <html><head>
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <style>
              body { font-family: sans-serif; background: #f4f6f8; margin: 0;
                     display: flex; align-items: center; justify-content: center;
                     min-height: 100vh; }
              .card { background: white; border-radius: 16px; padding: 32px;
                      margin: 16px; text-align: center; max-width: 400px;
                      box-shadow: 0 2px 8px rgba(0,0,0,0.1); }
              .emoji { font-size: 48px; }
              h1 { font-size: 22px; margin: 12px 0 8px; }
              p { color: #555; line-height: 1.5; }
            </style></head><body>
            <div class="card">
              <div class="emoji">&#x1F512;</div>
              <h1>Not on your list</h1>
              <p><b>${host.filter { it.isLetterOrDigit() || it in ".-:" }}</b> isn't one of your allowed sites.</p>
              <p>Ask a parent to add it, then tap Sync now.</p>
            </div>
            </body></html>
        """.trimIndent()

    /**
     * Used for blocked iframe/frame requests, giving a zero-length body.
     */
    private fun emptyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /** Wraps static HTML (built by [blockedHtml]) as the response to an intercepted request. */
    private fun htmlResponse(html: String): WebResourceResponse =
        WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(html.toByteArray(Charsets.UTF_8)))

    /**
     * Clears the address bar so the last URL isn't left showing on home, and rebuilds the tiles so
     * list changes from a sync appear.
     */
    private fun showHome() {
        refreshHome()
        webView.visibility = View.GONE
        homeView.visibility = View.VISIBLE
        addressBar.setText("")
    }

    private fun showWeb() {
        homeView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * The grid is emptied and rebuilt on every call. An empty domain list gets a single hint text
     * instead of tiles.
     */
    private fun refreshHome() {
        syncStatusView.text = syncStore.statusLine()
        tileGrid.removeAllViews()
        val entries = domains.list()
        if (entries.isEmpty()) {
            tileGrid.addView(TextView(this).apply { text = "No sites yet. Tap Sync now." })
            return
        }
        for (e in entries) {
            tileGrid.addView(Button(this).apply {
                text = e.display()
                isAllCaps = false
                layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f)
                ).apply { width = 0 }
                // A tile always opens the https root of its entry's domain, whatever display()
                // shows as its label.
                setOnClickListener { loadUrl("https://${e.domain}") }
            })
        }
    }

    /**
     * The button stays disabled until the result is posted back, so repeated taps cannot start
     * overlapping syncs. SyncClient.sync runs on a plain thread, and all view updates go through
     * runOnUiThread.
     */
    private fun runSync() {
        syncButton.isEnabled = false
        Thread {
            val result = SyncClient.sync(this)
            runOnUiThread {
                syncButton.isEnabled = true
                when (result) {
                    is SyncClient.Result.Success -> toast("Synced")
                    is SyncClient.Result.Failure -> toast("Sync failed: ${result.message}")
                }
                // The home screen is refreshed after both success and failure, so the status line
                // reflects the latest attempt.
                refreshHome()
            }
        }.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through WebView history first, then leaves the web view for home, and only
        // from home falls through to the default behaviour.
        if (webView.visibility == View.VISIBLE && webView.canGoBack()) webView.goBack()
        else if (webView.visibility == View.VISIBLE) showHome()
        else super.onBackPressed()
    }

    /**
     * TextView's minWidth and View's minimumWidth are separate minimums, so both are zeroed to let
     * the one-character nav buttons stay narrow.
     */
    private fun toolButton(label: String, onClick: () -> Unit) = Button(this).apply {
        this.text = label
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        setOnClickListener { onClick() }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
