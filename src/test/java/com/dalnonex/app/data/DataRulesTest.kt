/*
 * Tests pure rules of the data and domain layers: how community votes decide a status, which HTTP
 * codes are retried, how the offline queue reads and skips stored entries, and how backend status
 * strings map to ParkingSessionStatus.
 */
package com.dalnonex.app.data

import com.dalnonex.app.app
import com.dalnonex.app.domain.CommunityAnswer.NO
import com.dalnonex.app.domain.CommunityAnswer.UNKNOWN
import com.dalnonex.app.domain.CommunityAnswer.YES
import com.dalnonex.app.domain.CommunityParkingStatus
import com.dalnonex.app.domain.CommunityStatusDecisionEngine
import com.dalnonex.app.domain.CommunityVote
import com.dalnonex.app.domain.ParkingSessionStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun communityDecision() {
        val engine = CommunityStatusDecisionEngine()
        fun decide(vararg votes: Pair<String, com.dalnonex.app.domain.CommunityAnswer>) =
            engine.decide(votes.map { CommunityVote(it.first, it.second) }).status
        // Three distinct voters, two of them yes, confirm the zone active.
        assertEquals(CommunityParkingStatus.ACTIVE_CONFIRMED, decide("a" to YES, "b" to YES, "c" to NO))
        // The same voter counts once, so two voters stay under the minimum.
        assertEquals(CommunityParkingStatus.UNCERTAIN, decide("a" to NO, "a" to NO, "b" to NO))
        // Two yes against two no is a tie and stays uncertain.
        assertEquals(CommunityParkingStatus.UNCERTAIN, decide("a" to YES, "b" to YES, "c" to NO, "d" to NO))
        // Two no votes and one unknown confirm the zone inactive.
        assertEquals(CommunityParkingStatus.INACTIVE_CONFIRMED, decide("a" to NO, "b" to NO, "c" to UNKNOWN))
    }

    @Test
    fun retryPolicy() {
        // Of the codes tried, only 408, 425, 429 and 500 through 599 are retried; 400, 401, 404
        // and 600 are not.
        assertEquals(listOf(408, 425, 429, 500, 599), listOf(400, 401, 404, 408, 425, 429, 500, 599, 600).filter { shouldRetryHttp(it) })
    }

    @Test
    fun queueKeepsPayloadsAndSkipsBrokenEntries() {
        val context = app()
        val queue = OfflineOperationQueue(context)
        // The payload holds a bar character and must come back unchanged.
        val first = queue.enqueue(SyncOperationType.STATUS_CHECK, """{"a":"x|y"}""")
        // An entry with an unknown type, written straight into the queue's preferences; load skips
        // it instead of failing.
        context.getSharedPreferences("offline_sync_queue", 0).edit().putString("broken", "NOPE|1|0").commit()
        queue.markAttempt(first.id)
        // markAttempt raises attempts by one and leaves every other field as it was.
        assertEquals(listOf(first.copy(attempts = 1)), queue.load())
        queue.remove(first.id)
        assertEquals(emptyList<PendingSyncOperation>(), queue.load())
    }

    @Test
    fun sessionStatusFromBackend() {
        // Matching ignores case (PAUSED), cancelled maps to ENDED, and an unknown string falls
        // back to ACTIVE.
        assertEquals(
            listOf(ParkingSessionStatus.PAUSED, ParkingSessionStatus.ENDED, ParkingSessionStatus.ENDED, ParkingSessionStatus.EXPIRED, ParkingSessionStatus.ACTIVE),
            listOf("PAUSED", "ended", "cancelled", "expired", "whatever").map { it.toParkingSessionStatus() },
        )
    }
}
