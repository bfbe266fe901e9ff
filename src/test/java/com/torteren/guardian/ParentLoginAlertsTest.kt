/*
 * Covers the parent side against a local GuardianStubServer started fresh in each test's temporary
 * folder. The tests cover password login, the alerts list and its acknowledgement, notification
 * channels, push-token registration, a pushed alert becoming a notification, and logout after the
 * token is revoked. Tests seed the server by writing alerts.json into its data folder or by
 * calling it through http, and they read the results back the same way. Screens load their data
 * off the main thread, so checks poll with waitFor.
 */
package com.torteren.guardian

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import com.torteren.guardian.stubs.GuardianStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class ParentLoginAlertsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: GuardianStubServer

    @Before fun start() { server = startServer(tmp.root) }
    @After fun stop() = server.stop()

    @Test
    fun login() {
        // Three attempts in turn. An empty password gives a toast; "nope" shows "Wrong password"
        // and stores no token. "secret", the password startServer gives the server, stores a
        // token, finishes the screen and opens ParentMainActivity. The closing GET shows the
        // server accepts that stored token.
        val a = Robolectric.buildActivity(ParentLoginActivity::class.java).setup().get()
        find(a, "Log in")!!.performClick()
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast())
        find(a, "Password")!!.text = "nope"
        find(a, "Log in")!!.performClick()
        waitFor { find(a, "Wrong password") != null }
        assertNull(ParentStore(app).token())
        find(a, "Password")!!.text = "secret"
        find(a, "Log in")!!.performClick()
        waitFor { a.isFinishing }
        assertEquals(ParentMainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(200, http("GET", "/config", ParentStore(app).token()).first)
    }

    @Test
    fun alertsListedAndAcknowledged() {
        // ts is two minutes before now, which gives the "2 min ago" label. The second alert is a
        // minute older and already acknowledged.
        val ts = System.currentTimeMillis() / 1000 - 120
        tmp.root.resolve("alerts.json").writeText("""{"alerts":[
            {"uuid":"a1","severity":1,"title":"Self-harm search","snippet":"how to","resources":"Call 988","ts":$ts},
            {"uuid":"a2","severity":3,"title":"Old one","ts":${ts - 60},"acked":true}]}""")
        val a = main()
        waitFor { find(a, "Self-harm search") != null }
        // Each string must appear somewhere on screen, and the snippet is shown inside curly
        // quotes.
        listOf("urgent", "2 min ago", "“how to”", "Call 988", "Old one", "digest").forEach { assertNotNull(it, find(a, it)) }
        // With one unacknowledged alert, the first view reading "1" is visible. After
        // acknowledging, it reads "0" and is hidden.
        assertEquals(View.VISIBLE, find(a, "1")!!.visibility)
        find(a, "Acknowledge")!!.performClick()
        // Waiting for the button to vanish while the title stays shows the list has re-rendered
        // with the alert still in it.
        waitFor { find(a, "Acknowledge") == null && find(a, "Self-harm search") != null }
        assertEquals(View.GONE, find(a, "0")!!.visibility)
        // The server's own list confirms that the acknowledgement reached it for the first alert.
        val alerts = JSONObject(http("GET", "/alerts", parentToken()).second).getJSONArray("alerts")
        assertEquals(true, alerts.getJSONObject(0).getBoolean("acked"))
    }

    @Test
    fun pushChannelsAndRegistration() {
        main()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        listOf(ParentPush.CHANNEL_P1, ParentPush.CHANNEL_P2, ParentPush.CHANNEL_P3)
            .forEach { assertNotNull(it, nm.getNotificationChannel(it)) }
        ParentPush.register(app, "push-1")
        waitFor { server.pushToken == "push-1" }
    }

    @Test
    fun pushedAlertNotifiesAndNewTokenRegisters() {
        val service = Robolectric.setupService(AlertPushService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("uuid", "a9"); putString("severity", "1")
            putString("title", "Self-harm search"); putString("snippet", "how to")
        }))
        // single() also asserts that exactly one notification was posted. Severity "1" lands on
        // CHANNEL_P1, and tapping it opens the alerts tab.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ParentPush.CHANNEL_P1, posted.channelId)
        assertEquals("Self-harm search", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ParentMainActivity::class.java.name, opens.component?.className)
        assertEquals(ParentMainActivity.TAB_ALERTS, opens.getIntExtra(ParentMainActivity.EXTRA_TAB, -1))
        // The parent token is stored first so the registration that onNewToken triggers can
        // authenticate.
        ParentStore(app).setToken(parentToken())
        service.onNewToken("push-2")
        waitFor { server.pushToken == "push-2" }
    }

    @Test
    fun revokedTokenLogsOut() {
        val token = parentToken()
        ParentStore(app).setToken(token)
        // The token is revoked on the server before the screen starts. The screen's first request
        // is refused, and the screen clears the stored token and returns to login.
        http("POST", "/parent-token/revoke", token, JSONObject().put("token", token))
        val a = Robolectric.buildActivity(ParentMainActivity::class.java).setup().get()
        waitFor { a.isFinishing }
        assertEquals(ParentLoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertNull(ParentStore(app).token())
    }

    /**
     * Stores a fresh parent token, then builds ParentMainActivity through its full setup.
     */
    private fun main(): Activity {
        ParentStore(app).setToken(parentToken())
        return Robolectric.buildActivity(ParentMainActivity::class.java).setup().get()
    }
}
