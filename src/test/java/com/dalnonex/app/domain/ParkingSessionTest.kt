/*
 * Checks ParkingSession time arithmetic on fixed instants: pausing freezes the remaining time,
 * resuming rebuilds expiresAt from that remainder, extend adds minutes with a one-minute floor,
 * expiry applies only to active sessions, and ParkingSessionStore saves and clears a session.
 */
package com.dalnonex.app.domain

import com.dalnonex.app.app
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkingSessionTest {
    private val t0 = Instant.parse("2026-12-01T10:00:00Z")
    private val session = ParkingSession("s", "z", t0, t0.plusSeconds(3600))

    @Test
    fun pauseFreezesAndResumeGoesOn() {
        val paused = session.pause(t0.plusSeconds(600))
        // Paused at 600 s into a 3600 s session, 3000 s are left, which is 50 minutes no matter
        // how late it is read.
        assertEquals(Duration.ofMinutes(50), paused.remaining(t0.plusSeconds(3000)))
        // Pausing a paused session changes nothing, even at an earlier instant.
        assertEquals(paused, paused.pause(t0))
        // Resumed at 1200 s, the 3000 s left give a new end at 4200 s.
        assertEquals(t0.plusSeconds(1200 + 3000), paused.resume(t0.plusSeconds(1200)).expiresAt)
    }

    @Test
    fun extendAddsAtLeastAMinute() {
        // extend(0) still adds 60 s.
        assertEquals(t0.plusSeconds(3660), session.extend(0).expiresAt)
        // On a paused session the extension goes onto the frozen 3000 s, giving 3900.
        assertEquals(3000L + 900, session.pause(t0.plusSeconds(600)).extend(15).pausedRemainingSeconds)
        val ended = session.copy(status = ParkingSessionStatus.ENDED)
        // An ended session ignores extend.
        assertEquals(ended, ended.extend(15))
    }

    @Test
    fun expiresAtItsEndOnlyWhenActive() {
        assertEquals(ParkingSessionStatus.ACTIVE, session.expireIfNeeded(t0.plusSeconds(3599)).status)
        // Expiry takes effect exactly at expiresAt, not one second earlier.
        assertEquals(ParkingSessionStatus.EXPIRED, session.expireIfNeeded(t0.plusSeconds(3600)).status)
        // Remaining time past the end is zero, never negative.
        assertEquals(Duration.ZERO, session.remaining(t0.plusSeconds(4000)))
        // A paused session never expires, however late it is checked.
        assertEquals(ParkingSessionStatus.PAUSED, session.pause(t0).expireIfNeeded(t0.plusSeconds(9999)).status)
    }

    @Test
    fun storeRoundTripAndClear() {
        val store = ParkingSessionStore(app())
        // The round trip covers the paused fields and the entry-warning flag.
        val saved = session.pause(t0.plusSeconds(60)).withEntryWarningSent()
        store.save(saved)
        assertEquals(saved, store.load())
        store.clear()
        assertNull(store.load())
    }
}
