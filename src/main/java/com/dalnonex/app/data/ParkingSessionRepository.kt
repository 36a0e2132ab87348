/*
 * Sends parking sessions to the server and reads the active one back, falling back to an offline
 * queue when a call can't be completed. publish builds a create request and, on success, returns
 * the session with the server id. If the call throws or returns a code accepted by
 * shouldRetryHttp, it stores the request as JSON in the queue and calls OfflineSyncScheduler.
 * update and end share one private path that maps the reply to SENT, QUEUED or REJECTED and queues
 * only QUEUED. activeSession turns every failure into null.
 */
package com.dalnonex.app.data

import com.google.gson.Gson
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStatus
import java.time.Instant
import retrofit2.Response

class ParkingSessionRepository(
    private val api: DalnoNexApi = ApiClient.service,
    private val queue: OfflineOperationQueue,
    private val gson: Gson = Gson(),
) {
    suspend fun publish(
        session: ParkingSession,
        latitude: Double,
        longitude: Double,
    ): ParkingSession? {
        val request = ParkingSessionRequest(
            zoneId = session.zoneId,
            startedAtUtc = session.startedAt.toString(),
            expiresAtUtc = session.expiresAt.toString(),
            latitude = latitude,
            longitude = longitude,
        )
        // runCatching turns any thrown exception into a null response, which below is treated like
        // a retryable failure and queued.
        val response: Response<ParkingSessionDto>? = runCatching { api.createSession(request) }.getOrNull()
        if (response?.isSuccessful == true) {
            // A successful reply without a body or id still returns the local session unchanged.
            return response.body()?.id?.let { session.copy(id = it) } ?: session
        }
        // Other error codes skip the queue; both paths return null.
        if (response == null || response.code().shouldRetryHttp()) {
            queue.enqueue(SyncOperationType.CREATE_SESSION, gson.toJson(request))
            OfflineSyncScheduler.enqueue(queue.context)
        }
        return null
    }

    suspend fun activeSession(): ParkingSession? = runCatching {
        val response = api.activeSession()
        if (!response.isSuccessful) return@runCatching null
        val body = response.body() ?: return@runCatching null
        // A missing zone or expiry yields null rather than a partial session; an unparsable
        // timestamp throws inside runCatching and also yields null.
        val zoneId = body.zoneId ?: return@runCatching null
        val expiresAtUtc = body.expiresAtUtc ?: return@runCatching null
        ParkingSession(
            id = body.id,
            zoneId = zoneId,
            startedAt = Instant.parse(body.startedAtUtc),
            expiresAt = Instant.parse(expiresAtUtc),
            status = body.status.toParkingSessionStatus(),
            pausedRemainingSeconds = body.pausedRemainingSeconds,
        )
    }.getOrNull()

    suspend fun update(session: ParkingSession): SubmissionResult =
        update(session, endedAtUtc = null)

    /**
     * Forces status ENDED and stamps ended_at with the current instant.
     */
    suspend fun end(session: ParkingSession): SubmissionResult =
        update(
            session = session.copy(status = ParkingSessionStatus.ENDED),
            endedAtUtc = Instant.now().toString(),
        )

    private suspend fun update(session: ParkingSession, endedAtUtc: String?): SubmissionResult {
        val request = ParkingSessionUpdateRequest(
            status = session.status.name.lowercase(),
            endedAtUtc = endedAtUtc,
            expiresAtUtc = session.expiresAt.toString(),
        )
        val result = runCatching {
            val response = api.updateSession(session.id, request)
            if (response.isSuccessful) {
                SubmissionResult.SENT
            } else if (response.code().shouldRetryHttp()) {
                SubmissionResult.QUEUED
            } else {
                SubmissionResult.REJECTED
            }
        }.getOrDefault(SubmissionResult.QUEUED)

        if (result == SubmissionResult.QUEUED) {
            queue.enqueue(
                SyncOperationType.UPDATE_SESSION,
                gson.toJson(mapOf("sessionId" to session.id, "request" to request)),
            )
            OfflineSyncScheduler.enqueue(queue.context)
        }
        return result
    }
}

/**
 * "cancelled" also maps to ENDED, and any unrecognised string maps to ACTIVE.
 */
fun String.toParkingSessionStatus(): ParkingSessionStatus =
    when (lowercase()) {
        "paused" -> ParkingSessionStatus.PAUSED
        "ended", "cancelled" -> ParkingSessionStatus.ENDED
        "expired" -> ParkingSessionStatus.EXPIRED
        else -> ParkingSessionStatus.ACTIVE
    }
