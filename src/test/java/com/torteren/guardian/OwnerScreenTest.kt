/*
 * Checks MainActivity with and without device-owner status, its lockdown, Private DNS,
 * role-request and allowlist controls, and the two call-gate services. Those services decide which
 * numbers may call in or be dialled. Most tests build the screen through ownerScreen, which makes
 * the app device owner first, then click labelled views and read the screen text or the latest
 * toast. Private DNS calls go to PrivateDnsShadow, whose companion state is shared by every test,
 * so the test that changes it restores it at the end.
 */
package com.torteren.guardian

import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.PhoneAccountHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OwnerScreenTest.PrivateDnsShadow::class])
class OwnerScreenTest {

    /** The platform's Private DNS setting, which Robolectric leaves out. */
    @Implements(DevicePolicyManager::class)
    class PrivateDnsShadow : ShadowDevicePolicyManager() {
        /**
         * Stores the host only when the configured result is success, so a failing call leaves the
         * earlier host, or none, in place.
         */
        @Implementation
        protected fun setGlobalPrivateDnsModeSpecifiedHost(admin: ComponentName, host: String): Int {
            if (result == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR) dnsHost = host
            return result
        }

        /**
         * The mode follows the stored host: OFF while none is stored, provider-hostname once one
         * has been set.
         */
        @Implementation
        protected fun getGlobalPrivateDnsMode(admin: ComponentName): Int =
            if (dnsHost == null) DevicePolicyManager.PRIVATE_DNS_MODE_OFF
            else DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME

        @Implementation
        protected fun getGlobalPrivateDnsHost(admin: ComponentName): String? = dnsHost

        /**
         * Static state shared by all shadow instances and all tests. result picks what the next
         * set call returns, and dnsHost holds the host it stored.
         */
        companion object {
            var result = DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
            var dnsHost: String? = null
        }
    }

    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun withoutDeviceOwnerForwardsToParentScreens() {
        // Without a device owner, MainActivity only forwards and finishes. It opens the login
        // screen when no parent token is stored and the parent main screen once one is.
        val first = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(ParentLoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)
        ParentStore(app).setToken("parent-token")
        val second = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(ParentMainActivity::class.java.name, shadowOf(second).nextStartedActivity.component?.className)
    }

    @Test
    fun lockdownIsAppliedAndLifted() {
        val activity = ownerScreen()
        assertTrue(screenText(activity).contains("Device owner: YES"))
        assertTrue(screenText(activity).contains("Restrictions applied: no"))
        click(activity, "Apply lockdown")
        assertTrue(screenText(activity).contains("Restrictions applied: YES"))
        assertEquals("Lockdown applied", ShadowToast.getTextOfLatestToast())
        click(activity, "Lift lockdown")
        assertTrue(screenText(activity).contains("Restrictions applied: no"))
    }

    @Test
    fun familyDnsIsSetOrItsFailureShown() {
        val activity = ownerScreen()
        click(activity, "Set family DNS")
        // Waited for rather than checked at once, because the result toast only appears after work
        // comes back to the main looper.
        waitFor { ShadowToast.getTextOfLatestToast() == "Private DNS set" }
        assertTrue(screenText(activity).contains("Private DNS: ${LockdownManager.FAMILY_DNS_HOST}"))

        // Host-not-serving makes the next set call fail, and the screen reports the failure in a
        // toast naming the host.
        PrivateDnsShadow.result = DevicePolicyManager.PRIVATE_DNS_SET_ERROR_HOST_NOT_SERVING
        click(activity, "Set family DNS")
        waitFor { ShadowToast.getTextOfLatestToast() == "DNS: ${LockdownManager.FAMILY_DNS_HOST} is not serving DNS-over-TLS" }
        // Resets the shared companion state so later tests start with success and no host.
        PrivateDnsShadow.result = DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
        PrivateDnsShadow.dnsHost = null
    }

    @Test
    fun requestRolesAsksOnlyForMissingOnes() {
        // Call screening is already held, so the request should ask only for call redirection.
        // That means exactly one activity started for result, with code 1002, and nothing after
        // it.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        val activity = ownerScreen()
        assertTrue(screenText(activity).contains("Call screening role: YES"))
        click(activity, "Request roles")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002, request.requestCode)
        assertEquals(RoleManager.ROLE_CALL_REDIRECTION, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun allowlistAddsAndRemovesNumbers() {
        val activity = ownerScreen()
        // With the field empty the click only shows a toast. A typed number is stored with its
        // spaces removed, so "0722 111 222" becomes "0722111222".
        click(activity, "Add number")
        assertEquals("Enter a number", ShadowToast.getTextOfLatestToast())
        find(activity, "Phone number")!!.text = "0722 111 222"
        click(activity, "Add number")
        assertEquals(setOf("0722111222"), AllowlistStore(app).list())
        click(activity, "Remove")
        assertTrue(screenText(activity).contains("(no numbers)"))
    }

    @Test
    fun callGateLetsThroughOnlyAllowlistedAndEmergencyNumbers() {
        // Only "+40722111222" is listed, yet the local form "0722111222" gets through, so matching
        // is more than plain string equality. "112" gets through without being listed, while
        // "0722111223", one digit off, is refused by both services.
        AllowlistStore(app).add("+40722111222")
        val screening = Robolectric.setupService(CallGateScreeningService::class.java)
        val redirection = Robolectric.setupService(CallGateRedirectionService::class.java)
        for ((number, allowed) in listOf("0722111222" to true, "112" to true, "0722111223" to false)) {
            val uri = Uri.fromParts("tel", number, null)
            screening.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(uri).build())
            val response = shadowOf(screening).lastRespondToCallInput.get().callResponse
            // The number is the assertion message, so a failure names the case that broke.
            assertEquals(number, !allowed, response.disallowCall)
            assertEquals(number, !allowed, response.rejectCall)

            shadowOf(redirection).placeCall(uri, PhoneAccountHandle(ComponentName(app, "x"), "sim"), false)
            // Idling the main looper lets the redirection service deliver its result before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val expected = if (allowed) RedirectionResultType.PLACE_CALL_UNMODIFIED else RedirectionResultType.CANCEL_CALL
            assertEquals(number, expected, shadowOf(redirection).redirectionResult.get().redirectionResultType)
        }
    }

}
