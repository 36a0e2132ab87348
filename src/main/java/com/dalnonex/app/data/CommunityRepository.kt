/*
 * Sends community parking data to the backend API and sorts each submission into sent, queued for
 * retry, or rejected. Photo uploads and nearby-report lookups go straight to the API and return a
 * Result, with no retry. Zone reports, status checks and confirm/dispute decisions turn the HTTP
 * outcome into a SubmissionResult. When that result is QUEUED, the request is serialized to JSON
 * with the shared Gson and stored in the offline queue. A background sync is then scheduled
 * through the queue's context.
 */
package com.dalnonex.app.data

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import java.io.File
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response

class CommunityRepository(
    private val api: DalnoNexApi = ApiClient.service,
    private val queue: OfflineOperationQueue,
    private val gson: Gson = Gson()
) {
    /**
     * Writes the bitmap as a JPEG at quality 88 into the cache directory, posts it as multipart
     * field "file", and returns the ID from the response body. A compression failure, an
     * unsuccessful status or a missing ID all produce a failed Result, and nothing is queued.
     */
    suspend fun uploadMediaEvidence(context: Context, image: Bitmap): Result<String> {
        // The temporary JPEG is removed again whether the upload succeeds or fails.
        var temporaryFile: File? = null
        return runCatching {
            val file = File.createTempFile("dalnonex-evidence-", ".jpg", context.cacheDir)
            // This is assigned before the write so that onFailure can still delete the file if
            // compression or the upload throws afterwards.
            temporaryFile = file
            file.outputStream().use { output ->
                check(image.compress(Bitmap.CompressFormat.JPEG, 88, output)) { "Foto konnte nicht komprimiert werden" }
            }
            val part = MultipartBody.Part.createFormData(
                "file",
                file.name,
                file.asRequestBody("image/jpeg".toMediaType())
            )
            val response = api.uploadMediaEvidence(part)
            check(response.isSuccessful) { "Medienbeleg abgelehnt: HTTP ${response.code()}" }
            val mediaId = checkNotNull(response.body()?.id) { "Medienbeleg-Antwort enthält keine ID" }
            file.delete()
            mediaId
        }.onFailure { temporaryFile?.delete() }
    }

    /**
     * Errors come back as a failed Result instead of being queued. A successful response with no
     * body yields an empty list.
     */
    suspend fun nearbyReports(latitude: Double, longitude: Double, radiusMeters: Int = 500): Result<List<CommunityReportDto>> =
        runCatching {
            val response = api.nearbyCommunityReports(latitude, longitude, radiusMeters)
            check(response.isSuccessful) {
                "Community-Meldungen konnten nicht geladen werden: HTTP ${response.code()}"
            }
            response.body().orEmpty()
        }

    suspend fun reportParkingZone(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        allowedDurationMinutes: Int?,
        category: String?,
        description: String?,
        evidenceMediaId: String? = null
    ): SubmissionResult {
        // With description "Schild" and 60 minutes, the note reads "Schild; Beobachtet: <ISO-8601
        // instant>; vermutete Parkdauer: 60 Minuten". A blank description is left out, separator
        // included.
        val composedNote = buildString {
            description?.takeIf { it.isNotBlank() }?.let { append(it).append("; ") }
            append("Beobachtet: ").append(Instant.now())
            allowedDurationMinutes?.let { append("; vermutete Parkdauer: ").append(it).append(" Minuten") }
        }
        val request = CommunityReportRequest(
            latitude,
            longitude,
            accuracyMeters,
            category,
            composedNote,
            evidenceMediaId
        )
        // Thrown exceptions become QUEUED, as do status codes for which shouldRetryHttp is true.
        // Any other unsuccessful status is REJECTED and is not stored.
        val result = runCatching { api.reportParkingZone(request) }.fold(
            onSuccess = { response ->
                when {
                    response.isSuccessful -> SubmissionResult.SENT
                    response.code().shouldRetryHttp() -> SubmissionResult.QUEUED
                    else -> SubmissionResult.REJECTED
                }
            },
            onFailure = { SubmissionResult.QUEUED }
        )

        // Retryable or failed submissions are stored and synced in the background.
        if (result == SubmissionResult.QUEUED) {
            // The stored request already contains the composed note, so a later replay keeps the
            // original observation time.
            queue.enqueue(SyncOperationType.REPORT_PARKING_ZONE, gson.toJson(request))
            OfflineSyncScheduler.enqueue(queue.context)
        }
        return result
    }

    suspend fun submitStatusCheck(
        zoneId: String,
        answer: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float
    ): SubmissionResult {
        // The check time is captured now as an ISO-8601 string, so a queued replay still carries
        // the time of the original attempt.
        val request = StatusCheckRequest(
            answer,
            latitude,
            longitude,
            accuracyMeters,
            Instant.now().toString()
        )
        val result = runCatching { api.submitStatusCheck(zoneId, request) }.fold(
            onSuccess = { response ->
                when {
                    response.isSuccessful -> SubmissionResult.SENT
                    response.code().shouldRetryHttp() -> SubmissionResult.QUEUED
                    else -> SubmissionResult.REJECTED
                }
            },
            onFailure = { SubmissionResult.QUEUED }
        )

        if (result == SubmissionResult.QUEUED) {
            // The zone ID is passed to the API separately from the request body, so it is stored
            // next to the request for the replay.
            queue.enqueue(SyncOperationType.STATUS_CHECK, gson.toJson(mapOf("zoneId" to zoneId, "request" to request)))
            OfflineSyncScheduler.enqueue(queue.context)
        }
        return result
    }

    suspend fun confirmReport(reportId: String): SubmissionResult =
        submitReportDecision(reportId, SyncOperationType.CONFIRM_COMMUNITY_REPORT) {
            api.confirmCommunityReport(reportId)
        }

    suspend fun disputeReport(reportId: String): SubmissionResult =
        submitReportDecision(reportId, SyncOperationType.DISPUTE_COMMUNITY_REPORT) {
            api.disputeCommunityReport(reportId)
        }

    /**
     * Shared by confirm and dispute, with the lambda performing the actual API call. Only the
     * report ID is queued, so a replay has to rebuild the call from the operation type.
     */
    private suspend fun submitReportDecision(
        reportId: String,
        operationType: SyncOperationType,
        request: suspend () -> Response<Unit>
    ): SubmissionResult {
        val result = runCatching { request() }.fold(
            onSuccess = { response ->
                when {
                    response.isSuccessful -> SubmissionResult.SENT
                    response.code().shouldRetryHttp() -> SubmissionResult.QUEUED
                    else -> SubmissionResult.REJECTED
                }
            },
            onFailure = { SubmissionResult.QUEUED }
        )

        if (result == SubmissionResult.QUEUED) {
            queue.enqueue(operationType, gson.toJson(mapOf("reportId" to reportId)))
            OfflineSyncScheduler.enqueue(queue.context)
        }
        return result
    }
}
