package com.torteren.guardian

import android.net.Uri
import android.telecom.CallRedirectionService
import android.telecom.PhoneAccountHandle

/** Places an outgoing call unchanged only for an emergency or allowlisted number. */
class CallGateRedirectionService : CallRedirectionService() {

    override fun onPlaceCall(handle: Uri, initialPhoneAccount: PhoneAccountHandle, allowInteractiveResponse: Boolean) {
        val number = handle.schemeSpecificPart
        val store = AllowlistStore(this)
        if (store.isEmergency(number) || store.isAllowed(number)) placeCallUnmodified() else cancelCall()
    }
}
