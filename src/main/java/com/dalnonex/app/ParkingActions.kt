package com.dalnonex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.dalnonex.app.data.CommunityRepository
import com.dalnonex.app.data.OfflineOperationQueue
import com.dalnonex.app.data.ParkingSessionRepository
import com.dalnonex.app.data.SubmissionResult
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStore
import com.google.android.gms.location.LocationServices
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** The permissions asked for together before a session starts. */
internal val APP_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS,
)

/** Ids of sessions that the backend has not yet given an id of its own. */
internal const val LOCAL_SESSION_PREFIX = "local-"

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Before Android 10 foreground location also covers the background. */
internal fun hasBackgroundLocationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

internal fun hasNotificationPermission(context: Context): Boolean =
    granted(context, Manifest.permission.POST_NOTIFICATIONS)

/** The parking zone chosen on the map; one chosen there is watched by its geofence. */
internal data class SelectedParkingZone(val id: String, val name: String, val usesMapWarning: Boolean)

private fun zonePreferences(context: Context) =
    context.getSharedPreferences("selected_parking_zone", Context.MODE_PRIVATE)

/** With none chosen, a zone without id that uses no map warning. */
internal fun selectedParkingZone(context: Context): SelectedParkingZone {
    val preferences = zonePreferences(context)
    return SelectedParkingZone(
        id = preferences.getString("id", null).orEmpty(),
        name = preferences.getString("name", null).orEmpty(),
        usesMapWarning = preferences.getBoolean("uses_map_warning", false),
    )
}

internal fun selectParkingZone(context: Context, zone: SelectedParkingZone) {
    zonePreferences(context).edit()
        .putString("id", zone.id)
        .putString("name", zone.name)
        .putBoolean("uses_map_warning", zone.usesMapWarning)
        .apply()
}

/** A session in the selected zone, under a local id until the backend gives it one. */
internal fun ParkingSession.Companion.new(context: Context, durationMinutes: Int, now: Instant): ParkingSession =
    ParkingSession(
        id = LOCAL_SESSION_PREFIX + UUID.randomUUID(),
        zoneId = selectedParkingZone(context).id,
        startedAt = now,
        expiresAt = now.plusSeconds(durationMinutes * 60L),
    )

/** The device's last known position, or null when it is unknown or not allowed. */
internal suspend fun currentLocation(context: Context): Location? =
    runCatching {
        suspendCancellableCoroutine<Location?> { continuation ->
            LocationServices.getFusedLocationProviderClient(context).lastLocation
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resume(null) }
        }
    }.getOrNull()

/**
 * Publishes a session that has only a local id at the current location; the backend's session is
 * returned, or null when the location is unknown or the backend queued or refused it.
 */
internal suspend fun publishSession(context: Context, session: ParkingSession): ParkingSession? {
    val location = currentLocation(context) ?: return null
    return ParkingSessionRepository(queue = OfflineOperationQueue(context))
        .publish(session, location.latitude, location.longitude)
}

internal fun submitCurrentLocationReport(
    context: Context,
    scope: CoroutineScope,
    number: Int?,
    category: String?,
    latitude: Double,
    longitude: Double,
    evidenceMediaId: String?,
    onMessage: (String) -> Unit,
) {
    scope.launch {
        val accuracy = currentLocation(context)?.accuracy ?: 0f
        val result = CommunityRepository(queue = OfflineOperationQueue(context))
            .reportParkingZone(latitude, longitude, accuracy, number, category, null, evidenceMediaId)
        onMessage(
            when (result) {
                SubmissionResult.SENT -> "Meldung gesendet. Danke!"
                SubmissionResult.QUEUED -> "Keine Verbindung: Meldung wird später gesendet."
                SubmissionResult.REJECTED -> "Meldung wurde abgelehnt."
            }
        )
    }
}
