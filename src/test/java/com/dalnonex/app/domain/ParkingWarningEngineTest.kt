/*
 * Checks which warnings ParkingWarningEngine.nextWarnings reports for a session at a given minute,
 * and that the flags set on the session keep a warning that was already sent from coming back.
 */
package com.dalnonex.app.domain

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class ParkingWarningEngineTest {
    private val engine = ParkingWarningEngine()
    private val start = Instant.parse("2026-12-01T10:00:00Z")

    private fun types(session: ParkingSession, minutesIn: Long) =
        engine.nextWarnings(session, start.plusSeconds(minutesIn * 60)).map { it.type }

    @Test
    fun shortSessionWarnsAtHalfAndNeverTwice() {
        // For a 20-minute session the pre-expiry warning comes at half time, minute 10, and its
        // message says 10 minutes even though its type is FIFTEEN_MINUTES.
        val session = ParkingSession("s", "z", start, start.plusSeconds(20 * 60), entryWarningSent = true)
        assertEquals(emptyList<WarningType>(), types(session, 9))
        assertEquals(listOf(WarningType.FIFTEEN_MINUTES), types(session, 10))
        assertEquals("Achtung: Ihre Parkzeit endet in 10 Minuten.", engine.nextWarnings(session, start.plusSeconds(600)).single().message)
        // Once the pre-expiry flag is set, nothing more is due before the end.
        assertEquals(emptyList<WarningType>(), types(session.withPreExpiryWarningSent(), 15))
        assertEquals(listOf(WarningType.EXPIRY), types(session.withPreExpiryWarningSent(), 20))
    }

    @Test
    fun longSessionWarnsFifteenMinutesBefore() {
        // For a 120-minute session the pre-expiry warning comes at minute 105, 15 minutes before
        // the end; ENTRY is listed as well because entryWarningSent is still false.
        val session = ParkingSession("s", "z", start, start.plusSeconds(120 * 60))
        assertEquals(listOf(WarningType.ENTRY), types(session, 104))
        assertEquals(listOf(WarningType.ENTRY, WarningType.FIFTEEN_MINUTES), types(session, 105))
    }

    @Test
    fun noWarningWhenNotActive() {
        val session = ParkingSession("s", "z", start, start.plusSeconds(60), status = ParkingSessionStatus.ENDED)
        assertEquals(emptyList<WarningType>(), types(session, 1))
    }
}
