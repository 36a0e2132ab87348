/*
 * Background job that asks the user to check a nearby parking zone. It gets the last known device
 * location from the fused provider, asks ParkingZoneRepository for zones within 150 around it, and
 * picks a random zone not asked about in the past week. It shows a notification for that zone,
 * then stores the time asked in shared preferences. Every return reports success, so missing
 * permission, location or zones never make WorkManager retry.
 */
package com.dalnonex.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.dalnonex.app.notifications.ParkingNotificationManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class CommunityCheckWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    /**
     * Holds one last-asked timestamp per zone id. A zone never asked reads as 0, which is always
     * older than the cooldown.
     */
    private val cooldownPreferences = appContext.getSharedPreferences("community_check_cooldown", Context.MODE_PRIVATE)

    override suspend fun doWork(): Result {
        // Called before the repository is used, because the worker can run without any screen
        // having set up the client.
        ApiClient.initialize(applicationContext)
        val hasPermission = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Without either location permission there is nothing to do, so the run ends quietly
        // instead of failing.
        if (!hasPermission) return Result.success()
        // A failed location lookup is treated the same as having no known location.
        val location = suspendCancellableCoroutine<Location?> { continuation ->
            LocationServices.getFusedLocationProviderClient(applicationContext).lastLocation
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resume(null) }
        }
        ?: return Result.success()
        // A failed request is treated the same as finding no zones.
        val zones = ParkingZoneRepository().nearby(location.latitude, location.longitude, 150).getOrNull() ?: emptyList()
        // Shuffling spreads prompts across zones instead of always asking about the first one. At
        // most one zone is asked about per run.
        val zone = zones.shuffled().firstOrNull { !isOnCooldown(it.id) } ?: return Result.success()
        ParkingNotificationManager(applicationContext).showCommunityCheck(zone.id, zone.name)
        // The time is recorded only after the notification is shown, so a run that returns early
        // leaves the cooldown untouched.
        markAsked(zone.id)
        return Result.success()
    }

    /**
     * For example, a zone asked about 3 days ago gives a difference of 3 days, which is under 7,
     * so it is skipped.
     */
    private fun isOnCooldown(zoneId: String) =
        System.currentTimeMillis() - cooldownPreferences.getLong(zoneId, 0L) < COOLDOWN_MILLIS

    private fun markAsked(zoneId: String) {
        cooldownPreferences.edit().putLong(zoneId, System.currentTimeMillis()).apply()
    }

    private companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The final 1000L makes the last multiplication
         * use Long.
         */
        const val COOLDOWN_MILLIS = 7 * 24 * 60 * 60 * 1000L
    }
}
