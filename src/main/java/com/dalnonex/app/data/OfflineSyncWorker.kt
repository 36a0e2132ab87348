/*
 * Replays queued offline operations against the API one at a time, in the order queue.load returns
 * them, and stops at the first failure. doWork drives the loop, and process decodes each stored
 * JSON payload by operation type and calls the matching endpoint. An operation leaves the queue
 * when it succeeds or gets a status that shouldRetryHttp rejects. An exception or a retryable
 * status instead records an attempt and returns retry, which leaves that operation and all later
 * ones queued.
 */
package com.dalnonex.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Response

class OfflineSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val queue = OfflineOperationQueue(appContext)
    private val api by lazy { ApiClient.service }
    private val gson = Gson()

    override suspend fun doWork(): Result {
        // This must run before anything reads the lazy api property, which is first touched inside
        // process.
        ApiClient.initialize(applicationContext)

        for (operation in queue.load()) {
            // An exception becomes false here, so a malformed payload or a missing required field
            // takes the same retry path as a retryable HTTP status.
            val success = runCatching {
                process(operation)
            }.getOrDefault(false)

            if (!success) {
                queue.markAttempt(operation.id)
                // Returning here leaves later operations in the queue for the next run. Operations
                // already removed in this pass are not sent again.
                return Result.retry()
            }

            queue.remove(operation.id)
        }

        return Result.success()
    }

    private suspend fun process(operation: PendingSyncOperation): Boolean {
        val payload = JsonParser.parseString(operation.payloadJson).asJsonObject
        return when (operation.type) {
            SyncOperationType.CREATE_SESSION -> {
                val body = gson.fromJson(payload, ParkingSessionRequest::class.java)
                api.createSession(body).isHandled()
            }
            SyncOperationType.UPDATE_SESSION -> {
                val sessionId = payload.requireString("sessionId")
                val body = gson.fromJson(payload.getAsJsonObject("request"), ParkingSessionUpdateRequest::class.java)
                api.updateSession(sessionId, body).isHandled()
            }
            SyncOperationType.STATUS_CHECK -> {
                val zoneId = payload.requireString("zoneId")
                val body = gson.fromJson(payload.getAsJsonObject("request"), StatusCheckRequest::class.java)
                api.submitStatusCheck(zoneId, body).isHandled()
            }
            SyncOperationType.REPORT_PARKING_ZONE -> {
                val body = gson.fromJson(payload, CommunityReportRequest::class.java)
                api.reportParkingZone(body).isHandled()
            }
            SyncOperationType.CONFIRM_COMMUNITY_REPORT -> {
                val reportId = payload.requireString("reportId")
                api.confirmCommunityReport(reportId).isHandled()
            }
            SyncOperationType.DISPUTE_COMMUNITY_REPORT -> {
                val reportId = payload.requireString("reportId")
                api.disputeCommunityReport(reportId).isHandled()
            }
            // Makes no network call and reports success, so the entry is simply dropped from the
            // queue.
            SyncOperationType.REVIEW_ALERT_REPORT -> true
        }
    }

    /**
     * A field that is absent or JSON null throws IllegalStateException, which runCatching in
     * doWork turns into a retry.
     */
    private fun JsonObject.requireString(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString
            ?: error("Offline payload enthält kein Feld: $name")

    // Non-retryable HTTP failures count as handled so the operation leaves the queue.
    private fun Response<*>.isHandled(): Boolean =
        isSuccessful || !shouldRetryHttp(code())
}
