/*
 * Wraps DevicePolicyManager calls that need this app to be the device owner: applyLockdown and
 * liftLockdown add or clear every restriction in RESTRICTIONS, returning false without changes
 * when the app is not owner, areRestrictionsApplied checks that all are in force, and setFamilyDns
 * and privateDnsState set and read the global Private DNS host.
 */
package com.torteren.guardian

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager

/**
 * Device-owner controls: the user restrictions that keep a child from
 * undoing the setup, and Private DNS pinned to a family filter.
 */
class LockdownManager(private val context: Context) {

    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(context, GuardianAdminReceiver::class.java)

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    fun applyLockdown(): Boolean {
        if (!isDeviceOwner()) return false
        RESTRICTIONS.forEach { dpm.addUserRestriction(admin, it) }
        return true
    }

    fun liftLockdown(): Boolean {
        if (!isDeviceOwner()) return false
        RESTRICTIONS.forEach { dpm.clearUserRestriction(admin, it) }
        return true
    }

    fun areRestrictionsApplied(): Boolean {
        if (!isDeviceOwner()) return false
        val users = context.getSystemService(Context.USER_SERVICE) as UserManager
        // Every listed restriction must be present; one missing restriction makes this false.
        return RESTRICTIONS.all { users.hasUserRestriction(it) }
    }

    /** Sets Private DNS to the family filter; null on success, else the reason. Blocking. */
    fun setFamilyDns(): String? {
        return try {
            // The result code is turned into a readable reason; an unknown code is reported with
            // its number.
            when (val code = dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, FAMILY_DNS_HOST)) {
                DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR -> null
                DevicePolicyManager.PRIVATE_DNS_SET_ERROR_HOST_NOT_SERVING ->
                    "$FAMILY_DNS_HOST is not serving DNS-over-TLS"
                DevicePolicyManager.PRIVATE_DNS_SET_ERROR_FAILURE_SETTING -> "the setting could not be changed"
                else -> "error $code"
            }
        } catch (e: Exception) {
            // A thrown exception, such as the SecurityException when the app is not device owner,
            // is returned as text instead of propagating.
            e.message ?: e.javaClass.simpleName
        }
    }

    fun privateDnsState(): String {
        // Returns the pinned host when a specific host is set, otherwise a short word for the
        // mode, giving callers a display string rather than the mode constant.
        return when (dpm.getGlobalPrivateDnsMode(admin)) {
            DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME ->
                dpm.getGlobalPrivateDnsHost(admin) ?: "host"
            DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC -> "automatic"
            DevicePolicyManager.PRIVATE_DNS_MODE_OFF -> "off"
            else -> "unknown"
        }
    }

    companion object {
        const val FAMILY_DNS_HOST = "family-filter-dns.cleanbrowsing.org"

        /**
         * DISALLOW_CONFIG_PRIVATE_DNS stops the child from changing the host that setFamilyDns
         * pins.
         */
        val RESTRICTIONS = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_CONFIG_PRIVATE_DNS,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
        )
    }
}
