/*
 * Maps alert severity to one of three notification channels, creates those channels, and sends the
 * device's FCM token to the server. registerToken first checks for Play services and a stored
 * parent token. It then asks Firebase for the token asynchronously, and its completion listener
 * passes the token to register, which calls ParentApi.registerFcm on a background thread and only
 * logs the outcome.
 */
package com.torteren.guardian

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Notification channels and FCM token registration for the parent app.
 *
 * Everything here is best-effort and does nothing without Google Play
 * services.
 */
object ParentPush {

    /** The three severity tiers. */
    const val CHANNEL_P1 = "guardian_p1"
    const val CHANNEL_P2 = "guardian_p2"
    const val CHANNEL_P3 = "guardian_p3"

    /**
     * Any value other than 1 or 2, including 0 or negatives, falls to the low-importance digest
     * channel; for example, 3 gives guardian_p3.
     */
    fun channelForSeverity(severity: Int) = when (severity) {
        1 -> CHANNEL_P1
        2 -> CHANNEL_P2
        else -> CHANNEL_P3
    }

    /**
     * An exception from the availability check counts as unavailable instead of propagating.
     */
    fun playServicesOk(context: Context): Boolean = try {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (_: Exception) {
        false
    }

    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_P1, "Guardian — urgent alerts", NotificationManager.IMPORTANCE_HIGH)
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_P2, "Guardian — alerts", NotificationManager.IMPORTANCE_DEFAULT)
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_P3, "Daily digest", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Fetch the current FCM token and register it with the server, when
     * Play services are available and a parent token is stored.
     */
    fun registerToken(context: Context) {
        if (!playServicesOk(context)) return
        val store = ParentStore(context)
        if (!store.hasToken()) return
        // Captured so the asynchronous listener holds the application context rather than the
        // caller's.
        val app = context.applicationContext
        // Only catches failures thrown synchronously while starting the fetch, not ones inside the
        // listener.
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "fcm token fetch failed")
                    return@addOnCompleteListener
                }
                // A null token ends the listener without registering.
                register(app, task.result ?: return@addOnCompleteListener)
            }
        } catch (e: Exception) {
            Log.w(TAG, "fcm init failed: ${e.javaClass.simpleName}")
        }
    }

    fun register(context: Context, fcmToken: String) {
        // Runs off the caller's thread so the network call does not block it; there is no retry.
        Thread {
            when (val result = ParentApi.registerFcm(context, fcmToken)) {
                is ParentApi.Outcome.Ok -> Log.i(TAG, "fcm token registered")
                is ParentApi.Outcome.Fail -> Log.w(TAG, "fcm register failed: ${result.code}")
            }
        }.start()
    }

    private const val TAG = "ParentPush"
}
