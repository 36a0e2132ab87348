/*
 * Registers background work with WorkManager: on-demand offline sync runs plus two periodic
 * checks, each started only while a network is connected.
 */
package com.dalnonex.app.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object OfflineSyncScheduler {
    /**
     * Each call appends a one-time run, started only while a network is connected, to one unique
     * chain: the runs go one after another, so a later run finds only what is still queued.
     */
    fun enqueue(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(constraints)
            .build()
        // APPEND_OR_REPLACE starts a new chain instead of attaching to one whose earlier run
        // failed or was cancelled, so one failure does not block later syncs.
        WorkManager.getInstance(context).enqueueUniqueWork("offline-sync", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    fun scheduleCommunityChecks(context: Context) {
        val request = PeriodicWorkRequestBuilder<CommunityCheckWorker>(6, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule under this name untouched, so calling this again does
        // not reset the six-hour timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "community-parking-checks",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun scheduleReviewMonitor(context: Context) {
        val request = PeriodicWorkRequestBuilder<ReviewMonitorWorker>(12, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // This works the same way as the community checks, but with a twelve-hour period and its
        // own unique name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "review-monitor",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
