/*
 * Handles geofence broadcasts from Play services and ignores any that carry errors or are neither
 * enter nor exit. Every accepted event is recorded in GeofenceEventStore. An exit clears the
 * stored automatic-zone marker only when that zone was left. An enter starts
 * ParkingForegroundService.
 */
package com.dalnonex.app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.dalnonex.app.background.ParkingForegroundService

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null event means the intent did not come from the geofencing API, so it is dropped.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        val transition = event.geofenceTransition
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER &&
            transition != Geofence.GEOFENCE_TRANSITION_EXIT
        ) return

        // A missing geofence list becomes empty, so the event is still recorded, with no ids.
        val zoneIds = event.triggeringGeofences.orEmpty().map { it.requestId }
        GeofenceEventStore.record(context, zoneIds, transition)
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            val preferences = context.getSharedPreferences("automatic_parking_entries", Context.MODE_PRIVATE)
            val activeZone = preferences.getString("last_automatic_zone_id", null)
            // Only clear the stored zone marker if that zone is among the ones
            // that have just been left.
            if (activeZone != null && activeZone in zoneIds) {
                preferences.edit().remove("last_automatic_zone_id").apply()
            }
        }
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            val serviceIntent = Intent(context, ParkingForegroundService::class.java)
            // ContextCompat calls startForegroundService on API 26 and later, and startService
            // below that.
            ContextCompat.startForegroundService(context, serviceIntent)
        }
    }
}
