/*
 * Immutable record of one parking session in which pause, resume, extend, expire and the warning
 * flags each return a modified copy. While ACTIVE, remaining time comes from expiresAt and the
 * clock. While PAUSED, it is frozen in pausedRemainingSeconds, and expiresAt is recomputed on
 * resume. ENDED and EXPIRED sessions are returned unchanged by pause, resume and extend.
 */
package com.dalnonex.app.domain

import java.time.Duration
import java.time.Instant

data class ParkingSession(
    val id: String,
    val zoneId: String,
    val startedAt: Instant,
    val expiresAt: Instant,
    val status: ParkingSessionStatus = ParkingSessionStatus.ACTIVE,
    val pausedRemainingSeconds: Long? = null,
    val entryWarningSent: Boolean = false,
    val preExpiryWarningSent: Boolean = false,
    val expiryWarningSent: Boolean = false
) {
    /**
     * Never negative: an expiresAt in the past or a null paused value gives zero.
     */
    fun remaining(now: Instant): Duration = when (status) {
        ParkingSessionStatus.PAUSED -> Duration.ofSeconds(pausedRemainingSeconds ?: 0)
            .coerceAtLeast(Duration.ZERO)

        else -> Duration.between(now, expiresAt)
            .coerceAtLeast(Duration.ZERO)
    }

    fun withEntryWarningSent(): ParkingSession =
        copy(entryWarningSent = true)

    fun withPreExpiryWarningSent(): ParkingSession =
        copy(preExpiryWarningSent = true)

    fun withExpiryWarningSent(): ParkingSession =
        copy(expiryWarningSent = true)

    /**
     * Stores whole seconds left and drops any fraction; for example, 10 minutes before expiresAt
     * it stores 600.
     */
    fun pause(now: Instant): ParkingSession {
        if (status != ParkingSessionStatus.ACTIVE) return this

        return copy(
            status = ParkingSessionStatus.PAUSED,
            pausedRemainingSeconds = remaining(now).seconds
        )
    }

    /**
     * Restarts the countdown from now, so paused time is not counted: 600 paused seconds give an
     * expiresAt of now plus 10 minutes.
     */
    fun resume(now: Instant): ParkingSession {
        if (status != ParkingSessionStatus.PAUSED) return this

        return copy(
            status = ParkingSessionStatus.ACTIVE,
            expiresAt = now.plusSeconds(pausedRemainingSeconds ?: 0),
            pausedRemainingSeconds = null
        )
    }

    /**
     * Minutes below 1 are raised to 1, so extend(0) still adds 60 seconds; a paused session grows
     * its frozen remainder instead of expiresAt.
     */
    fun extend(minutes: Long): ParkingSession =
        when (status) {
            ParkingSessionStatus.ACTIVE -> copy(
                expiresAt = expiresAt.plusSeconds(minutes.coerceAtLeast(1) * 60)
            )

            ParkingSessionStatus.PAUSED -> copy(
                pausedRemainingSeconds = (pausedRemainingSeconds ?: 0) +
                    minutes.coerceAtLeast(1) * 60
            )

            ParkingSessionStatus.ENDED,
            ParkingSessionStatus.EXPIRED -> this
        }

    /**
     * Expires exactly at expiresAt, not only after it; paused sessions are never expired here.
     */
    fun expireIfNeeded(now: Instant): ParkingSession =
        if (status == ParkingSessionStatus.ACTIVE && !now.isBefore(expiresAt)) {
            copy(status = ParkingSessionStatus.EXPIRED)
        } else {
            this
        }

    companion object
}

private fun Duration.coerceAtLeast(minimum: Duration): Duration =
    if (this < minimum) minimum else this
