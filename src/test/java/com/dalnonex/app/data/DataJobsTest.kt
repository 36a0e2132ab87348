/*
 * Exercises the data repositories against the shared test backend: a parking session's publish,
 * update and end, zone and review-alert lookups, community reports and votes, media upload, and
 * the offline queue with OfflineSyncWorker. TestBackend.down stops the server around a block, so
 * calls fail and the repositories either fall back to cached data or put the operation into
 * OfflineOperationQueue and answer QUEUED. The queue lives in shared preferences, so separate
 * OfflineOperationQueue objects on one context see the same entries, and several tests rely on
 * that.
 */
package com.dalnonex.app.data

import android.graphics.Bitmap
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalnonex.app.TestBackend
import com.dalnonex.app.app
import com.dalnonex.app.await
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStatus
import com.dalnonex.app.login
import java.time.Instant
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private val context = app()
    private val queue = OfflineOperationQueue(context)
    private val community = CommunityRepository(queue = queue)
    private val backend = TestBackend.server

    @Test
    fun sessionPublishedUpdatedAndEnded() {
        login(context)
        val repo = ParkingSessionRepository(queue = queue)
        val now = Instant.now()
        val local = ParkingSession("local-1", "zone-markt", now, now.plusSeconds(3600))
        // activeSession must return the published session, compared by the id the publish call
        // returned.
        val published = await { repo.publish(local, 52.52, 13.405) }!!
        assertEquals(published.id, await { repo.activeSession() }!!.id)
        // Updating with the paused copy sets the backend status to paused.
        assertEquals(SubmissionResult.SENT, await { repo.update(published.pause(now)) })
        assertEquals("paused", backend.sessions.getValue(published.id)["status"].asString)
        val extended = published.extend(15)
        await { repo.update(extended) }
        // A 15-minute extension reaches the backend as ends_at in the Instant.toString form.
        assertEquals(extended.expiresAt.toString(), backend.sessions.getValue(published.id)["ends_at"].asString)
        assertEquals(SubmissionResult.SENT, await { repo.end(extended) })
        // Once the session has ended, the backend reports no active session and activeSession
        // returns null.
        assertNull(await { repo.activeSession() })
    }

    @Test
    fun zonesNearbyAndReviewAlertsWithCacheFallback() {
        val repo = ParkingZoneRepository(reviewCache = ReviewAlertCache(context))
        // For this position nearby returns zone-markt before zone-bahnhof.
        assertEquals(listOf("zone-markt", "zone-bahnhof"), await { repo.nearby(52.5201, 13.4051) }.getOrThrow().map { it.id })
        assertEquals(listOf("alert-1"), await { repo.reviewAlerts("zone-markt") }.getOrThrow().map { it.id })
        // With the backend down, the same call still yields alert-1, read from the
        // ReviewAlertCache that the previous call filled.
        assertEquals(listOf("alert-1"), TestBackend.down { await { repo.reviewAlerts("zone-markt") } }.getOrThrow().map { it.id })
    }

    @Test
    fun reportSentQueuedOrRejected() {
        // Without a login the report is REJECTED, not queued.
        assertEquals(SubmissionResult.REJECTED, await { community.reportParkingZone(52.52, 13.405, 5f, 60, "Parkscheibe", null) })
        login(context)
        val sent = await { community.reportParkingZone(52.52, 13.405, 5f, 60, "Parkscheibe", "Schild") }
        assertEquals(SubmissionResult.SENT, sent)
        // The backend assigns a report at this position to zone-markt.
        assertEquals("zone-markt", backend.reports.values.last()["zone_id"].asString)
        // While the backend is down the report is QUEUED, and the queue then holds exactly one
        // REPORT_PARKING_ZONE entry, so the rejected report earlier never entered it.
        assertEquals(SubmissionResult.QUEUED, TestBackend.down { await { community.reportParkingZone(52.52, 13.405, 5f, null, null, null) } })
        assertEquals(listOf(SyncOperationType.REPORT_PARKING_ZONE), queue.load().map { it.type })
    }

    @Test
    fun nearbyReportsConfirmDisputeAndStatusCheck() {
        login(context)
        await { community.reportParkingZone(52.5215, 13.407, 5f, null, "Anwohnerparken", null) }
        // Backend reports are cleared for each test, so the first nearby report is the one just
        // created.
        val report = await { community.nearbyReports(52.5215, 13.407, 50) }.getOrThrow().first()
        assertEquals(SubmissionResult.SENT, await { community.confirmReport(report.id) })
        assertEquals(SubmissionResult.SENT, await { community.disputeReport(report.id) })
        assertEquals(1, backend.reports.getValue(report.id)["dispute_count"].asInt)
        // The single confirmation is read back through nearbyReports.
        assertEquals(1, await { community.nearbyReports(52.5215, 13.407, 50) }.getOrThrow().first().confirmationCount)
        assertEquals(SubmissionResult.SENT, await { community.submitStatusCheck("zone-bahnhof", "no", 52.5215, 13.407, 5f) })
        assertEquals("no", backend.statusChecks.last()["answer"].asString)
    }

    @Test
    fun evidenceUploadedAndTemporaryFileRemoved() {
        login(context)
        val id = await { community.uploadMediaEvidence(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) }.getOrThrow()
        assertEquals(0xFF.toByte(), backend.media.getValue(id)[0])
        // The cache directory is empty after the upload, so the temporary image file was deleted.
        assertEquals(0, context.cacheDir.listFiles()!!.size)
    }

    @Test
    fun offlineQueueSentOnceBackendIsUp() {
        login(context)
        // The worker is built directly so that doWork can be called twice by hand.
        val worker = androidx.work.testing.TestListenableWorkerBuilder<OfflineSyncWorker>(context).build()
        TestBackend.down {
            await { community.confirmReport("report-unknown") }
            await { community.submitStatusCheck("zone-hafen", "yes", 53.54, 9.98, 5f) }
            // Both queued calls fail while the server is down, so the run asks for a retry.
            assertEquals(androidx.work.ListenableWorker.Result.retry(), await { worker.doWork() })
        }
        // The failed run added one attempt to the first queued entry.
        assertEquals(1, queue.load().first().attempts)
        val checks = backend.statusChecks.size
        // The confirm of an unknown report gets a 404 and leaves the queue like the sent check.
        assertEquals(androidx.work.ListenableWorker.Result.success(), await { worker.doWork() })
        assertEquals(emptyList<PendingSyncOperation>(), queue.load())
        // Only the status check added a backend entry; the confirm left the queue without one.
        assertEquals(checks + 1, backend.statusChecks.size)
    }

    @Test
    fun queuedOperationsReachBackendOnceWhenNetworkReturns() {
        login(context)
        val now = Instant.now()
        TestBackend.down {
            await { community.reportParkingZone(52.5213, 13.4062, 8f, 120, "Gebührenpflichtig", null) }
            await { community.submitStatusCheck("zone-bahnhof", "yes", 52.5213, 13.4062, 8f) }
            await { ParkingSessionRepository(queue = queue).publish(ParkingSession("local-7", "zone-bahnhof", now, now.plusSeconds(900)), 52.5213, 13.4062) }
        }
        // The earlier calls scheduled runs tagged with the worker's class name, one for each
        // operation queued offline, so three are expected.
        val runs = { WorkManager.getInstance(context).getWorkInfosByTag(OfflineSyncWorker::class.java.name).get() }
        assertEquals(3, runs().size)
        // Marks every run's constraints as met, so the synchronous executor runs them.
        runs().forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        // Polls until all runs have finished; await keeps the main looper turning meanwhile.
        await { while (!runs().all { it.state.isFinished }) delay(10) }
        // Exactly one report, one check and one session reached the backend, so no operation was
        // sent twice, even though three runs each could read the whole queue.
        assertEquals(listOf(1, 1, 1), listOf(backend.reports.size, backend.statusChecks.size, backend.sessions.size))
        assertEquals(emptyList<PendingSyncOperation>(), queue.load())
    }

    @Test
    fun queueKeepsOperationsAddedWhileTheWorkerRemovesOthers() {
        val old = List(100) { queue.enqueue(SyncOperationType.STATUS_CHECK, "{}").id }
        val workerQueue = OfflineOperationQueue(context)
        val worker = Thread { old.forEach { workerQueue.markAttempt(it); workerQueue.remove(it) } }
        worker.start()
        val added = List(100) { queue.enqueue(SyncOperationType.CONFIRM_COMMUNITY_REPORT, "{}").id }
        worker.join()
        assertEquals(added.toSet(), queue.load().map { it.id }.toSet())
    }
}
