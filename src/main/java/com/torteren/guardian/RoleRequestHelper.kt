package com.torteren.guardian

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context

/** The call screening and call redirection roles that the call gate needs. */
class RoleRequestHelper(private val context: Context) {

    private val roles = context.getSystemService(Context.ROLE_SERVICE) as RoleManager

    fun hasScreeningRole(): Boolean = roles.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

    fun hasRedirectionRole(): Boolean = roles.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)

    /** Asks for each role not held; results come back to MainActivity.onActivityResult. */
    @Suppress("DEPRECATION")
    fun requestMissingRoles(activity: Activity) {
        if (!hasScreeningRole()) {
            activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQ_SCREENING)
        }
        if (!hasRedirectionRole()) {
            activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION), REQ_REDIRECTION)
        }
    }

    companion object {
        const val REQ_SCREENING = 1001
        const val REQ_REDIRECTION = 1002
    }
}
