package com.torteren.guardian

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows each pushed alert as a notification on its severity's channel;
 * tapping it opens the parent's Alerts tab.
 *
 * Payload: the message's data is one alert, with the fields of an alert of
 * GET /alerts as strings: `uuid`, `severity`, `title`, `snippet`.
 *
 * A new push token is registered with the server while a parent is logged in.
 */
class AlertPushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val alert = message.data
        val open = Intent(this, ParentMainActivity::class.java)
            .putExtra(ParentMainActivity.EXTRA_TAB, ParentMainActivity.TAB_ALERTS)
        val notification = Notification.Builder(this, ParentPush.channelForSeverity(alert["severity"]?.toIntOrNull() ?: 3))
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(alert["title"])
            .setContentText(alert["snippet"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(alert["uuid"].hashCode(), notification)
    }

    override fun onNewToken(token: String) {
        if (ParentStore(this).hasToken()) ParentPush.register(this, token)
    }
}
