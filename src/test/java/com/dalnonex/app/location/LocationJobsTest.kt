/*
 * Covers the location side: ParkingGeofenceManager registering geofences with the Play services
 * shadow, geofence enter and exit driven by simulated device moves, ParkingForegroundService
 * warning about and expiring a stored session, and the notifications from CommunityCheckWorker and
 * ReviewMonitorWorker. Positions are set with moveDevice, and the geofences taken into account are
 * those held in ShadowLocationServices.
 */
package com.dalnonex.app.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.dalnonex.app.SelectedParkingZone
import com.dalnonex.app.app
import com.dalnonex.app.await
import com.dalnonex.app.background.ParkingForegroundService
import com.dalnonex.app.data.CommunityCheckWorker
import com.dalnonex.app.data.ReviewMonitorWorker
import com.dalnonex.app.domain.ParkingSession
import com.dalnonex.app.domain.ParkingSessionStatus
import com.dalnonex.app.domain.ParkingSessionStore
import com.dalnonex.app.grant
import com.dalnonex.app.idle
import com.dalnonex.app.moveDevice
import com.dalnonex.app.notifications
import com.dalnonex.app.selectParkingZone
import com.dalnonex.app.titles
import com.dalnonex.stubs.playservices.ShadowLocationServices
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class LocationJobsTest {
    private val context = app()
    private val manager = ParkingGeofenceManager(context)

    /**
     * register answers through a callback; idle lets the queued result arrive, and !! fails the
     * test if no answer came.
     */
    private fun register(): Result<Unit> {
        var result: Result<Unit>? = null
        manager.register(ParkingGeofence("zone-markt", 52.52, 13.405, 80f)) { result = it }
        idle()
        return result!!
    }

    /**
     * The last geofence event as zone id and transition code, written by the app when an event
     * arrives; codes 1 and 2 are Geofence.GEOFENCE_TRANSITION_ENTER and GEOFENCE_TRANSITION_EXIT.
     */
    private fun lastEvent() = context.getSharedPreferences("geofence_events", 0).getString("last_event", null)

    @Test
    fun geofenceRegisteredRefusedAndUnregistered() {
        // Without location permission the registration fails.
        assertTrue(register().isFailure)
        grant(context, ACCESS_FINE_LOCATION)
        assertTrue(register().isSuccess)
        assertEquals(setOf("zone-markt"), ShadowLocationServices.geofences().keys)
        manager.unregister("zone-markt") { }
        idle()
        assertEquals(emptySet<String>(), ShadowLocationServices.geofences().keys)
    }

    @Test
    fun geofenceAddedAgainAfterReboot() {
        grant(context, ACCESS_FINE_LOCATION)
        register()
        // A reboot drops every geofence and counts one boot more.
        ShadowLocationServices.reset()
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        assertTrue(register().isSuccess)
        assertEquals(setOf("zone-markt"), ShadowLocationServices.geofences().keys)
    }

    @Test
    fun enteringStartsServiceAndLeavingClearsMarker() {
        grant(context, ACCESS_FINE_LOCATION)
        // The device starts outside the zone, so the move to its centre gives an enter event.
        moveDevice(context, 52.0, 13.0)
        register()
        val marker = context.getSharedPreferences("automatic_parking_entries", 0)
        // A marker for the last automatic parking zone, which the exit event must clear.
        marker.edit().putString("last_automatic_zone_id", "zone-markt").commit()
        moveDevice(context, 52.5201, 13.4051)
        assertEquals("zone-markt:1", lastEvent())
        // Entering the zone starts the foreground service.
        assertEquals(ParkingForegroundService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component!!.className)
        moveDevice(context, 52.0, 13.0)
        assertEquals("zone-markt:2", lastEvent())
        assertNull(marker.getString("last_automatic_zone_id", null))
    }

    @Test
    fun serviceWarnsOnceEachThenExpiresAndStops() {
        grant(context, POST_NOTIFICATIONS)
        val store = ParkingSessionStore(context)
        val now = Instant.now()
        // Started 2400 s ago and ending in 1200 s, so 60 minutes in all with 20 left.
        store.save(ParkingSession("s1", "zone-markt", now.minusSeconds(2400), now.plusSeconds(1200)))
        val controller = Robolectric.buildService(ParkingForegroundService::class.java).create()
        // The host's speech engine reports ready.
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val service = controller.startCommand(0, 1).get()
        // Moving the end to 600 s away puts the session within 15 minutes of its end.
        store.save(store.load()!!.copy(expiresAt = now.plusSeconds(600)))
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        store.save(store.load()!!.copy(expiresAt = now.minusSeconds(1)))
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        // A second idle after expiry gives the service another tick; the checks below show that
        // nothing was posted or spoken twice.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        // Each warning once, beside the service's own notification.
        assertEquals(listOf("Parkzeit abgelaufen", "Parkzeit fast abgelaufen", "Parkzeit läuft", "Überwachter Parkplatz"), titles(context).sortedBy { it })
        // One spoken text for each of the three warnings.
        assertEquals(3, shadowOf(tts).spokenTextList.size)
        assertEquals(ParkingSessionStatus.EXPIRED, store.load()!!.status)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // Destroying the service shuts down its speech engine.
        assertTrue(shadowOf(tts).isShutdown)
    }

    @Test
    fun pausedSessionGetsNoWarning() {
        grant(context, POST_NOTIFICATIONS)
        val now = Instant.now()
        ParkingSessionStore(context).save(ParkingSession("s2", "zone-markt", now, now.plusSeconds(60)).pause(now))
        Robolectric.buildService(ParkingForegroundService::class.java).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper(90, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(listOf("Parkzeit läuft"), titles(context))
    }

    @Test
    fun communityCheckAsksOnceForNearbyZone() {
        // Each run builds a fresh worker.
        val run = { await { TestListenableWorkerBuilder<CommunityCheckWorker>(context).build().doWork() } }
        moveDevice(context, 53.5401, 9.9801)
        assertEquals(ListenableWorker.Result.success(), run())
        // Without location permission the worker still succeeds but posts nothing.
        assertEquals(0, notifications(context).size)
        grant(context, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        run()
        val tap = shadowOf(notifications(context).single().contentIntent).savedIntent
        // The tap opens the app with the nearby zone's id in the community_zone_id extra.
        assertEquals("zone-hafen", tap.getStringExtra("community_zone_id"))
        context.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        run()
        // After the notification is cancelled, a further run posts nothing for the same zone.
        assertEquals(0, notifications(context).size)
    }

    @Test
    fun reviewMonitorNotifiesForSelectedZoneWithAlerts() {
        grant(context, POST_NOTIFICATIONS)
        val run = { await { TestListenableWorkerBuilder<ReviewMonitorWorker>(context).build().doWork() } }
        selectParkingZone(context, SelectedParkingZone("zone-bahnhof", "Bahnhof Nord", true))
        run()
        // Bahnhof Nord has no review alerts, so nothing is posted; Marktplatz has alert-1, giving
        // one notification.
        assertEquals(0, notifications(context).size)
        selectParkingZone(context, SelectedParkingZone("zone-markt", "Marktplatz", true))
        run()
        assertEquals("Neuer Parkplatz-Hinweis", titles(context).single())
    }
}
