/*
 * Drives one managed app through its life against a local GuardianStubServer. A parent uploads a
 * small APK, a device sync installs it, and the test reads back the status the device reports to
 * the server. It then checks the owner screen, a forced hash mismatch and a removal. Each step
 * relies on the ones before it: both tokens are stored before upload and sync, and the app id from
 * the upload keys every later status lookup.
 */
package com.torteren.guardian

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInstallerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val server by lazy { startServer(tmp.newFolder()) }

    @After fun stop() = server.stop()

    /**
     * Reads this app's entry under "appstatus" from the parent's view of the config. It is null
     * until the device has reported on that id, which is why the wait uses a safe call.
     */
    private fun status(id: String) = serverConfig().getJSONObject("appstatus").optJSONObject(id)

    @Test
    fun installsChecksAndRemovesApps() {
        SyncStore(app).setToken(server.deviceToken)
        val apk = tmp.newFile("t.apk").apply { writeBytes(ClassLoader.getSystemResource("tiny.apk")!!.readBytes()) }
        ParentStore(app).setToken(parentToken())
        // The cast fails the test if the upload does not come back as Ok. The progress callback is
        // ignored.
        val id = (ParentApi.uploadApk(app, "Tiny", Uri.fromFile(apk)) { _, _ -> } as ParentApi.Outcome.Ok).value.getString("id")
        SyncClient.sync(app)
        // Robolectric's commit() sends the result without EXTRA_STATUS; deliver the installer's success after it.
        app.sendBroadcast(Intent(app, AppInstaller.ResultReceiver::class.java)
            .putExtra("app_id", id).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitFor { status(id)?.optString("state") == AppStore.STATE_INSTALLED }
        assertEquals("com.example.tiny", status(id).getString("package"))
        assertEquals(7, status(id).getInt("version_code"))
        SyncClient.sync(app) // installed with that sha256: no new session
        // A single PackageInstaller session after two syncs shows that the second sync did not
        // start another install.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        val text = screenText(ownerScreen())
        assertTrue(text, text.contains("Managed apps: 1") && text.contains("com.example.tiny v7"))

        // The expected hash "00" differs from the installed one. The app is then marked failed,
        // with a "sha256 mismatch" error on the server and the failed state in the local AppStore.
        AppInstaller.applyApps(app, server.deviceToken, JSONArray().put(JSONObject().put("id", id).put("sha256", "00")))
        assertTrue(status(id).getString("error").startsWith("sha256 mismatch"))
        assertEquals(AppStore.STATE_FAILED, AppStore(app).get(id)!!.state)

        // The app is deleted on the server and the device syncs again. The device then starts
        // uninstalling the package, which the Robolectric shadow records as a status receiver, and
        // it reports the removed state.
        http("DELETE", "/apps/$id", parentToken())
        SyncClient.sync(app)
        assertNotNull(shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver("com.example.tiny"))
        assertEquals(AppStore.STATE_REMOVED, status(id).getString("state"))
    }
}
