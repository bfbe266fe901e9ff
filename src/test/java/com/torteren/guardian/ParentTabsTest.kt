/*
 * Exercises each tab of ParentMainActivity against a local GuardianStubServer. The tabs are web
 * domains, contacts, uploaded apps and settings, which covers kid mode, device token, password,
 * logout and the update download. Every test calls open first, which starts the server, grants
 * notification permission, stores a parent token and selects the tab. Changes are made by typing
 * into views found by text or hint. They are checked by polling the server's config until an
 * array's serialized JSON matches exactly.
 */
package com.torteren.guardian

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.torteren.guardian.stubs.GuardianStubServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ParentTabsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: GuardianStubServer
    private lateinit var activity: ParentMainActivity

    private fun open(tab: Int) {
        server = startServer(tmp.root)
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ParentStore(app).setToken(parentToken())
        activity = Robolectric.buildActivity(ParentMainActivity::class.java).setup().get()
        activity.selectTab(tab)
    }

    @After fun stop() = server.stop()

    /** The last view showing [text] (or with that hint), waiting for it to appear. */
    private fun view(text: String): TextView {
        // Unlike find, this picks the last match in view order and keeps idling the looper until
        // one exists, since tab content arrives after network work.
        var found: TextView? = null
        waitFor {
            found = views(activity.window.decorView).filterIsInstance<TextView>()
                .lastOrNull { it.text.toString() == text || it.hint?.toString() == text }
            found != null
        }
        return found!!
    }

    private fun type(hint: String, text: String) = view(hint).setText(text)

    /**
     * Compares serialized JSON, so key order and formatting must match the expected strings
     * exactly.
     */
    private fun list(key: String) = serverConfig().getJSONArray(key).toString()

    @Test fun webTabAddsEditsAndRemovesDomains() {
        open(ParentMainActivity.TAB_WEB)
        view("Add").performClick()
        assertEquals("Enter a domain", ShadowToast.getTextOfLatestToast())
        type("Domain (e.g. coolmathgames.com)", "pbskids.org")
        view("Add").performClick()
        view("pbskids.org")
        view("Edit").performClick()
        // The edit form's field has the hint "Domain", not the add field's longer hint.
        type("Domain", "nasa.gov")
        view("Save").performClick()
        // The edit replaced pbskids.org, leaving only nasa.gov, with include_subdomains true
        // although it was never set in the test.
        waitFor { list("domains") == """[{"domain":"nasa.gov","include_subdomains":true}]""" }
        view("Remove").performClick()
        waitFor { list("domains") == "[]" }
    }

    @Test fun contactsTabAddsEditsAndRemovesContacts() {
        open(ParentMainActivity.TAB_CONTACTS)
        type("Name (optional)", "Gran")
        view("Add").performClick()
        assertEquals("Enter a number", ShadowToast.getTextOfLatestToast())
        type("Phone number", "+15551234")
        view("Add").performClick()
        view("Gran — +15551234")
        view("Edit").performClick()
        type("Number", "+15559999")
        view("Save").performClick()
        view("Gran — +15559999")
        // Turning off "Allow texts" sets allow_texts to false and leaves allow_calls true.
        view("Allow texts").performClick()
        waitFor { list("contacts") == """[{"name":"Gran","number":"+15559999","allow_calls":true,"allow_texts":false}]""" }
        view("Remove").performClick()
        waitFor { list("contacts") == "[]" }
    }

    @Test fun appsTabUploadsListsAndRemovesAnApk() {
        open(ParentMainActivity.TAB_APPS)
        // 100_000 bytes cycling through every byte value. Only the size is checked after the
        // upload.
        val apk = tmp.newFile("game.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        type("Label (e.g. Khan Academy)", "Math Game")
        view("Choose APK…").performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ParentMainActivity.REQ_PICK_APK, pick.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Returning the picked file's URI as the picker result is what triggers the upload.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        view("Math Game")
        view("Not on the child's phone yet")
        assertEquals(100_000, serverConfig().getJSONArray("apps").getJSONObject(0).getInt("size"))
        view("Remove").performClick()
        waitFor { list("apps") == "[]" }
    }

    @Test fun settingsTabShowsPhoneAndManagesAccount() {
        open(ParentMainActivity.TAB_SETTINGS)
        // A device sync with vc=3 gives the server a last-sync time and app version, which the tab
        // later shows.
        http("GET", "/sync?app=guardian&vc=3", server.deviceToken)
        val kidMode = view("Kid mode").apply { performClick() }
        waitFor { !serverConfig().getBoolean("kid_mode") }
        // An identity comparison: it waits for a new view instance after the re-render, so later
        // lookups do not hit the stale one.
        waitFor { view("Kid mode") !== kidMode } // the tab re-renders after the save
        waitFor { Regex("device: last sync \\S+ · app version 3").containsMatchIn(screenText(activity)) }
        val old = server.deviceToken
        view("Regenerate").performClick()
        waitFor { server.deviceToken != old }
        view(server.deviceToken)
        // A wrong current password only shows a toast and keeps the screen open. Logging out then
        // makes the old token fail with 401 and returns to login.
        type("Current password", "wrong")
        type("New password", "next")
        view("Change password").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Current password is wrong" }
        assertFalse(activity.isFinishing)
        val token = ParentStore(app).token()!!
        view("Log out").performClick()
        waitFor { activity.isFinishing }
        assertEquals(401, http("GET", "/config", token).first)
        assertEquals(ParentLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun settingsTabResumesUpdateDownloadAndOpensInstaller() {
        // The whole update is 300_000 bytes, served from the server's folder as guardian-99.apk.
        val whole = ByteArray(300_000) { (it * 7).toByte() }
        File(tmp.root, "guardian-99.apk").writeBytes(whole)
        open(ParentMainActivity.TAB_SETTINGS)
        // Written after open because the server's port is only known once it has started.
        File(tmp.root, "guardian-version.json").writeText(JSONObject().put("versionCode", 99).put("versionName", "9.9")
            .put("url", "http://127.0.0.1:${server.port}/guardian/guardian-99.apk").toString())
        // Puts the first 120_000 bytes where a part-download for version 99 is kept. The finished
        // file must equal the whole APK byte for byte.
        Updater.partFile(app, 99).writeBytes(whole.copyOf(120_000))
        view("Check for updates").performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The installer is opened with ACTION_VIEW once the download completes.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertArrayEquals(whole, Updater.finalFile(app).readBytes())
    }
}
