/*
 * Screens each incoming call against AllowlistStore; a number that is neither emergency nor
 * allowed is rejected without a notification but still kept in the call log.
 */
package com.torteren.guardian

import android.telecom.Call
import android.telecom.CallScreeningService

/** Lets an incoming call through only for an emergency or allowlisted number. */
class CallGateScreeningService : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        val number = details.handle?.schemeSpecificPart
        val store = AllowlistStore(this)
        val allowed = store.isEmergency(number) || store.isAllowed(number)
        val response = CallResponse.Builder()
        if (!allowed) {
            // An allowed call gets the builder's default response, which lets it ring.
            response.setDisallowCall(true).setRejectCall(true).setSkipCallLog(false).setSkipNotification(true)
        }
        respondToCall(details, response.build())
    }
}
