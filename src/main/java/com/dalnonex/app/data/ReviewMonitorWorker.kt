package com.dalnonex.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalnonex.app.notifications.ParkingNotificationManager
import com.dalnonex.app.selectedParkingZone

/**
 * Tells the user when the selected parking zone has active review alerts.
 */
class ReviewMonitorWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        ApiClient.initialize(applicationContext)
        val zone = selectedParkingZone(applicationContext)
        if (zone.id.isBlank()) return Result.success()
        // A failed lookup counts as no alerts, so the run still ends in success.
        val alerts = ParkingZoneRepository(reviewCache = ReviewAlertCache(applicationContext))
            .reviewAlerts(zone.id).getOrNull().orEmpty()
        if (alerts.isNotEmpty()) {
            ParkingNotificationManager(applicationContext).showReviewAlert(zone.name, alerts.size)
        }
        return Result.success()
    }
}
