package com.torteren.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray

// SKELETON: to be written.
object AppInstaller {
    fun applyApps(context: Context, token: String, apps: JSONArray?) {}

    class ResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }
}
