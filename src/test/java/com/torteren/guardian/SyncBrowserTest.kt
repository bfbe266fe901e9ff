/*
 * Tests device sync and the kid browser against a local GuardianStubServer started for each test.
 * Sync is checked for applying contacts and domains from the parent's config, for reporting and
 * retrying failures, and for scheduling work when a token is saved. The browser is checked for
 * letting through or blocking every page, subframe and download according to the domain list.
 * putConfig writes the config through the parent API, and SyncClient or the owner screen's "Sync
 * now" pulls it. The browser tests fill DomainStore directly instead. Request is a minimal
 * WebResourceRequest used to call the WebView client's hooks directly.
 */
package com.torteren.guardian

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.torteren.guardian.stubs.GuardianStubServer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncBrowserTest {

    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: GuardianStubServer

    @Before fun start() { server = startServer(tmp.root) }
    @After fun stop() = server.stop()

    /**
     * Mum allows calls and Shop does not. kids.example includes its subdomains and wiki.example
     * does not.
     */
    private fun putConfig() = http("PUT", "/config", parentToken(), JSONObject()
        .put("kid_mode", true)
        .put("contacts", JSONArray()
            .put(JSONObject().put("name", "Mum").put("number", "+40722111222").put("allow_calls", true))
            .put(JSONObject().put("name", "Shop").put("number", "0211234567").put("allow_calls", false)))
        .put("domains", JSONArray()
            .put(JSONObject().put("domain", "kids.example").put("label", "Kids").put("include_subdomains", true))
            .put(JSONObject().put("domain", "wiki.example").put("include_subdomains", false))))

    @Test
    fun syncNowAppliesContactsAndDomains() {
        putConfig()
        SyncStore(app).setToken(server.deviceToken)
        val activity = ownerScreen()
        click(activity, "Sync now")
        waitFor { ShadowToast.getTextOfLatestToast() == "Synced (v2)" }
        // Only the contact with allow_calls reaches the allowlist, and the domains keep their
        // configured order.
        assertEquals(setOf("+40722111222"), AllowlistStore(app).list())
        assertEquals(listOf("kids.example", "wiki.example"), DomainStore(app).list().map { it.domain })
        assertTrue(SyncStore(app).statusLine().endsWith("(v2)"))
        assertTrue(serverConfig().getJSONObject("status").has("device"))

        // A number is added locally and the server is left unchanged. Sync then returns Success(2,
        // applied = false), and the local number survives.
        AllowlistStore(app).add("0700000000")
        assertEquals(SyncClient.Result.Success(2, applied = false), SyncClient.sync(app))
        assertTrue("unchanged version is not applied", AllowlistStore(app).isAllowed("0700000000"))
    }

    @Test
    fun syncFailuresAreShownAndRecorded() {
        // Three failures. With no token, sync fails and is not retryable. A wrong token fails as
        // unauthorized and is written into the status line. With the server stopped, the failure
        // is a retryable network error.
        val none = SyncClient.sync(app) as SyncClient.Result.Failure
        assertEquals("no device token set" to false, none.message to none.retryable)

        SyncStore(app).setToken("wrong")
        val activity = ownerScreen()
        click(activity, "Sync now")
        waitFor { ShadowToast.getTextOfLatestToast() == "Sync failed: unauthorized (check token)" }
        assertTrue(SyncStore(app).statusLine().endsWith("Last error: unauthorized (check token)"))

        server.stop()
        val down = SyncClient.sync(app) as SyncClient.Result.Failure
        assertTrue(down.message, down.retryable && down.message.startsWith("network"))
    }

    @Test
    fun saveTokenSchedulesSync() {
        val activity = ownerScreen()
        click(activity, "Save token")
        assertEquals("Enter the device token", ShadowToast.getTextOfLatestToast())
        // The surrounding spaces are trimmed before the token is stored. Saving it enqueues one
        // job under each of the two unique work names.
        find(activity, "Device token (from parent portal)")!!.text = " abc "
        click(activity, "Save token")
        assertEquals("abc", SyncStore(app).token())
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("guardian-sync").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("guardian-sync-now").get().size)
    }

    @Test
    fun workerRetriesOnlyRetryableFailures() {
        // The parameters WorkManager would hand in; doWork reads none of them.
        fun run() = SyncWorker(app, WorkerParameters::class.java.constructors.single().newInstance(
            UUID.randomUUID(), null, emptyList<String>(), null, 0, 0, null, null, null, null, null, null) as WorkerParameters).doWork()
        // Retry is returned only when the server is down. A failure from a missing token and a
        // normal sync both give success.
        assertEquals(androidx.work.ListenableWorker.Result.success(), run())  // no token: not retryable
        SyncStore(app).setToken(server.deviceToken)
        assertEquals(androidx.work.ListenableWorker.Result.success(), run())
        server.stop()
        assertEquals(androidx.work.ListenableWorker.Result.retry(), run())
    }

    /**
     * A request for the given URL. dest is sent as the Sec-Fetch-Dest header, which defaults to
     * "document".
     */
    private class Request(url: String, private val mainFrame: Boolean, private val dest: String = "document") :
        WebResourceRequest {
        private val uri = Uri.parse(url)
        override fun getUrl() = uri
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Sec-Fetch-Dest" to dest)
    }

    @Test
    fun browserGatesEveryLoadByTheWhitelist() {
        // BrowserActivity must be one of this package's launcher activities.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        assertTrue(app.packageManager.queryIntentActivities(launcher, 0).any { it.activityInfo.name == BrowserActivity::class.java.name })
        val empty = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        assertNotNull(find(empty, "No sites yet. Tap Sync now."))

        // Two entries: kids.example with subdomains and an empty label, wiki.example without
        // subdomains.
        DomainStore(app).replaceAll(listOf(
            DomainStore.Entry("kids.example", "Kids", true), DomainStore.Entry("wiki.example", "", false)))
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        val web = views(activity.window.decorView).filterIsInstance<WebView>().single()
        click(activity, "Kids")
        assertEquals("https://kids.example", shadowOf(web).lastLoadedUrl)
        // Back hides the WebView again, returning to the site list.
        activity.onBackPressed()
        assertEquals(View.GONE, web.visibility)
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("wiki.example/x")
        click(activity, "Go")
        assertEquals("https://wiki.example/x", shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        // false lets the load proceed. A subdomain of kids.example passes, while the intent:
        // scheme and an unlisted host are stopped, and the unlisted host gets a page naming it in
        // bold.
        assertFalse(client.shouldOverrideUrlLoading(web, Request("https://a.kids.example/", true)))
        assertTrue(client.shouldOverrideUrlLoading(web, Request("intent://kids.example/", true)))
        assertTrue(client.shouldOverrideUrlLoading(web, Request("https://evil.example/", true)))
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<b>evil.example</b> isn't one of your allowed sites"))

        // null means the request goes through. The host matches regardless of case, and
        // wiki.example passes only exactly, so en.wiki.example gets a "Not on your list" page.
        assertNull(client.shouldInterceptRequest(web, Request("https://KIDS.example/", true)))
        assertNull(client.shouldInterceptRequest(web, Request("https://wiki.example/", true)))
        val blocked = client.shouldInterceptRequest(web, Request("https://en.wiki.example/", true))!!
        assertTrue(blocked.data.readBytes().decodeToString().contains("Not on your list"))
        // An unlisted iframe gets an empty response, while an image from the same unlisted host is
        // not intercepted at all.
        val frame = client.shouldInterceptRequest(web, Request("https://ads.example/", false, "iframe"))!!
        assertEquals(0, frame.data.readBytes().size)
        assertNull(client.shouldInterceptRequest(web, Request("https://ads.example/x.png", false, "image")))
        // A null or blank host is never allowed.
        assertFalse(DomainStore(app).isAllowedHost(null) || DomainStore(app).isAllowedHost(" "))

        // Every download is refused with a toast, even from an allowed host.
        shadowOf(web).downloadListener.onDownloadStart("https://kids.example/a.apk", "", "", "", 1)
        assertEquals("Downloads are blocked", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewIntentOpensItsLink() {
        // A VIEW intent's link is loaded at once and the WebView is shown, with no entry in
        // DomainStore needed for this load.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://kids.example/page"))
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        val web = views(activity.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("http://kids.example/page", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
    }
}
