/*
 * Creates three notification channels when constructed, then posts three kinds of notification on
 * them. Warning events go to the entry or time channel. Their ids come from session and type, so a
 * repeat replaces the earlier one and different types stay side by side. Community checks and
 * review alerts share one channel. Each uses a fixed id that replaces its predecessor and opens
 * MainActivity with marker extras. Each posting method returns silently when POST_NOTIFICATIONS is
 * not granted. Construct the manager before posting, so that the channels exist.
 */
package com.dalnonex.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalnonex.app.MainActivity
import com.dalnonex.app.domain.WarningEvent
import com.dalnonex.app.domain.WarningType

class ParkingNotificationManager(private val context: Context) {
    /**
     * Notifications are posted through this compat manager, while channels are created through the
     * platform NotificationManager.
     */
    private val notificationManager = NotificationManagerCompat.from(context)

    init {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id only updates its name and description. Importance
        // the user has changed stays as they set it, so running this on every construction is
        // harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ENTRY,
                "Parkplatz erkannt",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Einmalige Warnung beim Befahren eines überwachten Parkplatzes"
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_COMMUNITY,
                "Community-Prüfungen",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Erinnerungen zur Aktualisierung von Parkplatzdaten"
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TIME,
                "Parkzeitwarnungen",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Warnungen vor dem Ablauf der Parkzeit" }
        )
    }

    fun show(event: WarningEvent) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // Both FIFTEEN_MINUTES and EXPIRY go to the time channel, and only ENTRY uses the entry
        // channel.
        val channel = if (event.type == WarningType.ENTRY) CHANNEL_ENTRY else CHANNEL_TIME
        // The when covers every WarningType, so a new enum value will not compile until it has a
        // title here.
        val title = when (event.type) {
            WarningType.ENTRY -> "Überwachter Parkplatz"
            WarningType.FIFTEEN_MINUTES -> "Parkzeit fast abgelaufen"
            WarningType.EXPIRY -> "Parkzeit abgelaufen"
        }
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(event.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(event.message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // For session "s1" and EXPIRY, the id is "s1EXPIRY".hashCode(). A later EXPIRY for s1
        // updates the same notification.
        notificationManager.notify(stableId(event.sessionId, event.type), notification)
    }

    fun showCommunityCheck(zoneId: String, zoneName: String) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val builder = NotificationCompat.Builder(context, CHANNEL_COMMUNITY)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Parkplatzdaten prüfen")
            .setContentText("Ist die Parkraumüberwachung bei $zoneName noch aktiv?")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Bitte öffne DalnoNex und antworte mit Ja, Nein oder Weiß ich nicht.")
            )

        val intent = Intent(context, MainActivity::class.java).apply {
            // Both extras go on the intent that tapping the notification delivers to MainActivity.
            putExtra("open_community_check", true)
            putExtra("community_zone_id", zoneId)
        }

        // COMMUNITY_ID serves as both the notification id and the PendingIntent request code. With
        // FLAG_UPDATE_CURRENT, the newest zone id replaces the extras of any earlier pending
        // check.
        notificationManager.notify(
            COMMUNITY_ID,
            builder
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        COMMUNITY_ID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
                .setAutoCancel(true)
                .build(),
        )
    }

    fun showReviewAlert(zoneName: String, alertCount: Int) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val builder = NotificationCompat.Builder(context, CHANNEL_COMMUNITY)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Neuer Parkplatz-Hinweis")
            .setContentText("Für $zoneName liegen $alertCount relevante Bewertungshinweise vor.")

        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("open_review_alert", true)
        }

        // REVIEW_ID differs from COMMUNITY_ID, so a review alert and a community check can be
        // shown at the same time without replacing each other.
        notificationManager.notify(
            REVIEW_ID,
            builder
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        REVIEW_ID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * The id is derived rather than random, so the same session and type always map to the same
     * notification slot.
     */
    private fun stableId(sessionId: String, type: WarningType): Int =
        "$sessionId${type.name}".hashCode()

    companion object {
        private const val CHANNEL_ENTRY = "parking_entry_warning"
        private const val CHANNEL_COMMUNITY = "community_checks"
        // Internal rather than private, so other code in the module can refer to the time-warning
        // channel by this id.
        internal const val CHANNEL_TIME = "parking_time_warning"
        private const val COMMUNITY_ID = 2001
        private const val REVIEW_ID = 2002
    }
}
