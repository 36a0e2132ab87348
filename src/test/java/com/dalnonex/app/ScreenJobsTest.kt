/*
 * Drives MainActivity end to end under Robolectric against the shared TestBackend server, covering
 * parking start, the timer buttons, zone choice on the map, reports, login and taps on
 * notifications. Each test sets up state first through the support helpers (login, grant,
 * moveDevice, selectParkingZone). Then open launches the activity, the test clicks German UI
 * labels, and it waits with until or waitFor, which idle the main looper so coroutine results and
 * backend answers reach the screen. Outcomes are checked on screen, in the backend's sessions,
 * reports and statusChecks maps, and in the local ParkingSessionStore. JUnit builds a new instance
 * for each test, so app() clears the backend maps and the location shadow before every test.
 */
package com.dalnonex.app

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalnonex.app.background.ParkingForegroundService
import com.dalnonex.app.data.CommunityRepository
import com.dalnonex.app.data.OfflineOperationQueue
import com.dalnonex.app.data.SecureTokenStore
import com.dalnonex.app.data.SyncOperationType
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStore
import com.dalnonex.app.notifications.ParkingNotificationManager
import java.time.Instant
import com.dalnonex.stubs.playservices.ShadowLocationServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    /**
     * An empty compose rule launches no activity of its own; open starts MainActivity through
     * ActivityScenario, and the rule then finds that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = app()
    private val store = ParkingSessionStore(context)
    private val backend = TestBackend.server
    /**
     * Reassigned inside onActivity on every open; answerPermission and the camera test read the
     * shadow of this instance, so it must always be the latest launch.
     */
    private lateinit var activity: Activity
    /**
     * Null until the first open; it is kept so that a second open and the After hook can close the
     * running activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Any running scenario is closed before the next launch, so a test that opens twice never has
     * two MainActivity instances at once. The default intent opens the normal start screen; the
     * notification test passes the Intent saved in a notification's PendingIntent instead.
     */
    private fun open(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario?.close()
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    /**
     * The activity ends within its test: Robolectric drops what is still queued on the main looper
     * between tests, which would leave Compose's shared UI dispatcher waiting for good.
     */
    @After
    fun close() { scenario?.close() }

    /**
     * Needs exactly one node with this full text; labels that occur on several cards are clicked
     * through onAllNodesWithText instead.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits while the main looper turns, as it does on a device. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) { idle(); condition() }

    /**
     * Matches by substring, so a longer status line that contains the text also counts; like every
     * until, it fails after 5 seconds.
     */
    private fun waitFor(text: String) = until {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Answers the activity's latest runtime permission request as the system dialog would, then
     * returns the permissions that were asked for. When granted, the shadow application grants
     * them first, so the app's own permission check after the callback sees them. The result codes
     * 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private fun answerPermission(granted: Boolean): Array<String> {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) grant(context, *request.requestedPermissions)
        // The system's answer, as Activity receives it.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        // dispatchRequestPermissionsResult is hidden, so it is called by reflection with the
        // request's own code; this delivers the answer to the activity on the same path the
        // platform uses, so the waiting permission launcher gets its callback.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult", from(Int::class.java, request.requestCode), from(Intent::class.java, answer))
        // Lets recomposition and any follow-up request started by this answer run before the
        // caller reads the next request.
        compose.waitForIdle()
        return request.requestedPermissions
    }

    /** The remaining time shown once a second has passed. */
    private fun remainingAfterASecond(): String {
        // Two clocks must both move by a second: the sleep advances the real current instant that
        // the remaining time is measured against, and advanceTimeBy runs the frame work and delays
        // queued on the Compose test clock so the text redraws.
        Thread.sleep(1_000)
        compose.mainClock.advanceTimeBy(1_000)
        // Reads the text of the one node that contains Verbleibend; single() fails if that node
        // carries more than one text entry.
        return compose.onNodeWithText("Verbleibend", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
    }

    /**
     * Robolectric's nextStartedService removes the start it returns, so each call looks at the
     * following recorded start; the result is null when nothing was started.
     */
    private fun startedService() = shadowOf(context as android.app.Application).nextStartedService?.component?.className

    /**
     * Shared set-up for the timer tests: logged in, location and notification permission granted
     * and a known position, so that Parken starten runs without a permission dialog.
     */
    private fun startLoggedIn() {
        login(context)
        grant(context, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        moveDevice(context, 52.5201, 13.4051)
        open()
        click("Parken starten")
        // Returns only once the stored session's id is a key in the backend's sessions map, so the
        // session has reached the backend. While nothing is stored yet, load() is null and the
        // condition stays false instead of throwing.
        until { store.load()?.id?.let(backend.sessions::containsKey) == true }
    }

    @Test
    fun startWithPermissionPublishesSessionAndHidesTabs() {
        startLoggedIn()
        // The first service start recorded after launch must be the foreground service.
        assertEquals(ParkingForegroundService::class.java.name, startedService())
        // The tab bar is hidden while parking runs, so the Karte label is gone.
        compose.onNodeWithText("Karte").assertDoesNotExist()
        assertEquals("active", backend.sessions.getValue(store.load()!!.id)["status"].asString)
    }

    @Test
    fun startAsksNotificationPermissionFirst() {
        // With no notification permission granted, the first click asks for it, and a denial
        // leaves no stored session.
        open()
        click("Parken starten")
        answerPermission(granted = false)
        assertNull(store.load())
        click("Parken starten")
        // The second click asks again; the request may list more permissions, with
        // POST_NOTIFICATIONS as the last one, and granting it starts parking and shows the stop
        // button.
        assertEquals(POST_NOTIFICATIONS, answerPermission(granted = true).last())
        compose.onNodeWithText("Parken beenden").assertExists()
    }

    @Test
    fun startAsksBackgroundLocationForMapWarningZone() {
        // Notification permission is already granted, and the chosen zone uses map warnings, so
        // the only request left is background location; once it is granted, the session is stored
        // under that zone's id.
        grant(context, POST_NOTIFICATIONS)
        selectParkingZone(context, SelectedParkingZone("zone-markt", "Marktplatz", usesMapWarning = true))
        open()
        click("Parken starten")
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), answerPermission(granted = true).toList())
        assertEquals("zone-markt", store.load()!!.zoneId)
    }

    @Test
    fun timerPausesExtendsAndStops() {
        startLoggedIn()
        val id = store.load()!!.id
        fun backendField(name: String) = backend.sessions.getValue(id)[name]?.asString
        val shown = remainingAfterASecond()
        // While the session runs, two reads a second apart must differ.
        assertNotEquals(shown, remainingAfterASecond())
        click("Pausieren")
        until { backendField("status") == "paused" }
        val frozen = remainingAfterASecond()
        // While paused, two reads a second apart must be equal.
        assertEquals(frozen, remainingAfterASecond())
        // The frozen remainder saved in the store at pause time; resuming must carry on from about
        // this value.
        val pausedSeconds = store.load()!!.pausedRemainingSeconds!!
        click("Fortsetzen")
        until { backendField("status") == "active" }
        // The three-second margin below the paused value covers the time the waits took, e.g. with
        // 1795 paused seconds the check accepts 1792 through 1795.
        assertTrue(store.load()!!.remaining(Instant.now()).seconds in pausedSeconds - 3..pausedSeconds)
        val before = store.load()!!.expiresAt
        click("+15 Min")
        // +15 Min moves expiresAt by 900 seconds locally as soon as the click is handled; the
        // backend's ends_at only follows later, which is why the next line waits.
        assertEquals(before.plusSeconds(900), store.load()!!.expiresAt)
        // The backend keeps ends_at in the Instant.toString form.
        until { backendField("ends_at") == before.plusSeconds(900).toString() }
        click("Parken beenden")
        until { backendField("status") == "ended" }
        assertNull(store.load())
        // Ending the session stops the foreground service and brings the tabs back.
        assertEquals(ParkingForegroundService::class.java.name, shadowOf(context as android.app.Application).nextStoppedService.component!!.className)
        compose.onNodeWithText("Karte").assertExists()
    }

    @Test
    fun reopeningShowsStoredTimer() {
        val now = Instant.now()
        // A session of 1800 seconds, paused at its start and saved before launch; the screen must
        // show the frozen 0:30:00 and the paused status.
        store.save(ParkingSession("s9", "", now, now.plusSeconds(1800)).pause(now))
        open()
        compose.onNodeWithText("Verbleibend: 0:30:00").assertExists()
        compose.onNodeWithText("Status: pausiert").assertExists()
    }

    @Test
    fun mapSelectsZoneAndSendsCheckAndReportDecisions() {
        login(context)
        grant(context, ACCESS_FINE_LOCATION)
        moveDevice(context, 52.5213, 13.4062)
        // The report is created through the repository before the activity opens, so the map has a
        // report card to show.
        await { CommunityRepository(queue = OfflineOperationQueue(context)).reportParkingZone(52.5213, 13.4062, 5f, null, "Anwohnerparken", null) }
        // Holds the backend's JSON object for this report; the later until checks read counts from
        // this same object as the backend changes it.
        val report = backend.reports.values.last()
        open()
        click("Karte")
        waitFor("Bahnhof Nord")
        click("Marktplatz")
        waitFor("Strafzettel")
        assertEquals("zone-markt", selectedParkingZone(context).id)
        // Choosing a zone registers a geofence for that zone alone.
        assertEquals(setOf("zone-markt"), ShadowLocationServices.geofences().keys)
        click("Nein")
        until { backend.statusChecks.lastOrNull()?.get("zoneId")?.asString == "zone-markt" }
        assertEquals("no", backend.statusChecks.last()["answer"].asString)
        // Several report cards can carry this label; the first is scrolled into view before it is
        // clicked.
        compose.onAllNodesWithText("Bestätigen")[0].performScrollTo().performClick()
        until { report["confirmation_count"].asInt == 1 }
        compose.onAllNodesWithText("Bestreiten")[0].performScrollTo().performClick()
        // dispute_count is read with ?. because the key may be missing from the object before the
        // first dispute.
        until { report["dispute_count"]?.asInt == 1 }
        click("Bahnhof Nord")
        // Choosing another zone replaces the geofence rather than adding a second one.
        until { ShadowLocationServices.geofences().keys == setOf("zone-bahnhof") }
    }

    @Test
    fun reportSentQueuedAndPhotoUploaded() {
        login(context)
        grant(context, ACCESS_FINE_LOCATION)
        moveDevice(context, 53.5401, 9.9801)
        open()
        click("Melden")
        click("Schild fotografieren")
        // The capture intent the screen started for a result; it is answered with a 4x4 bitmap in
        // the data extra, as a thumbnail capture returns it.
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        waitFor("Schildfoto übermittelt")
        compose.onNodeWithText("Erlaubte Parkdauer (Minuten)").performTextInput("90")
        click("Parkscheibe")
        click("Meldung senden")
        waitFor("Meldung gesendet")
        val report = backend.reports.values.last()
        assertEquals("Parkscheibe", report["category"].asString)
        assertEquals("zone-hafen", report["zone_id"].asString)
        // The id of the uploaded photo, which is the last key in backend.media, is attached to the
        // report.
        assertEquals(backend.media.keys.last(), report["evidenceMediaId"].asString)
        // The 90 typed into the duration field ends up inside the description text.
        assertTrue("90 Minuten" in report["description"].asString)
        TestBackend.down {
            click("Meldung senden")
            waitFor("Keine Verbindung")
        }
        val queued = OfflineOperationQueue(context).load().single()
        assertEquals(SyncOperationType.REPORT_PARKING_ZONE, queued.type)
        // The queued payload carries no evidenceMediaId.
        assertTrue("evidenceMediaId" !in queued.payloadJson)
    }

    @Test
    fun profileLoginAndLogout() {
        open()
        click("Profil")
        compose.onNodeWithText("E-Mail").performTextInput(EMAIL)
        compose.onNodeWithText("Passwort").performTextInput("falsch")
        click("Anmelden")
        waitFor("Anmeldung fehlgeschlagen")
        compose.onNodeWithText("Passwort").assert(hasText("••••••"))
        compose.onNodeWithText("Passwort").performTextClearance()
        compose.onNodeWithText("Passwort").performTextInput(PASSWORD)
        click("Anmelden")
        waitFor("Anmeldung erfolgreich")
        compose.onNodeWithText("Passwort").assert(hasText(""))
        val now = Instant.now()
        // Saved directly, so logout has a running session to end.
        store.save(ParkingSession("s8", "", now, now.plusSeconds(600)))
        click("Abmelden")
        until { store.load() == null }
        assertNull(SecureTokenStore(context).refreshToken())
        assertEquals(ParkingForegroundService::class.java.name, shadowOf(context as android.app.Application).nextStoppedService.component!!.className)
    }

    @Test
    fun notificationTapsOpenMapOnTheirZone() {
        grant(context, POST_NOTIFICATIONS)
        val notifications = ParkingNotificationManager(context)
        notifications.showCommunityCheck("zone-hafen", "Hafen")
        // savedIntent is the Intent wrapped in the notification's PendingIntent, launched here as
        // a tap would launch it.
        open(shadowOf(notifications(context).last().contentIntent).savedIntent)
        waitFor("Abschleppdienst aktiv")
        compose.onNodeWithText("Weiß ich nicht").assertExists()
        selectParkingZone(context, SelectedParkingZone("zone-markt", "Marktplatz", usesMapWarning = true))
        notifications.showReviewAlert("Marktplatz", 1)
        open(shadowOf(notifications(context).last().contentIntent).savedIntent)
        waitFor("Strafzettel")
    }
}
