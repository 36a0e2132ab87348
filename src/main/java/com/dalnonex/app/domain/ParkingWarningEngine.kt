/*
 * Decides which warnings an active session is due at a given instant and leaves the session
 * unchanged. The caller must record the sent flags so that warnings are not repeated. Events come
 * back in entry, pre-expiry, expiry order.
 */
package com.dalnonex.app.domain

import java.time.Duration
import java.time.Instant

class ParkingWarningEngine(
    private val warningBeforeMinutes: Long = 15
) {
    fun nextWarnings(
        session: ParkingSession,
        now: Instant
    ): List<WarningEvent> {
        if (session.status != ParkingSessionStatus.ACTIVE) return emptyList()

        val warnings = mutableListOf<WarningEvent>()

        if (!session.entryWarningSent) {
            warnings += WarningEvent(
                type = WarningType.ENTRY,
                sessionId = session.id,
                message = "Achtung: Dieser Parkplatz wird überwacht."
            )
        }

        val remaining = session.remaining(now)
        val parkingDuration = Duration.between(session.startedAt, session.expiresAt)
        // The threshold is the smaller of the configured lead time and half the planned span: a
        // 20-minute session gets 10 minutes, and a 2-hour session gets 15.
        val thresholdDuration = minOf(
            Duration.ofMinutes(warningBeforeMinutes),
            parkingDuration.dividedBy(2)
        )

        if (
            !session.preExpiryWarningSent &&
            remaining <= thresholdDuration &&
            remaining > Duration.ZERO
        ) {
            warnings += WarningEvent(
                type = WarningType.FIFTEEN_MINUTES,
                sessionId = session.id,
                message = "Achtung: Ihre Parkzeit endet in ${thresholdDuration.toMinutes()} Minuten."
            )
        }

        // Only reached while the status is still ACTIVE, so a session already marked EXPIRED gets
        // no expiry warning.
        if (remaining.isZero && !session.expiryWarningSent) {
            warnings += WarningEvent(
                type = WarningType.EXPIRY,
                sessionId = session.id,
                message = "Ihre Parkzeit ist abgelaufen."
            )
        }

        return warnings
    }
}
