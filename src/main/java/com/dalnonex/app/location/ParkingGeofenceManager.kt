package com.dalnonex.app.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class ParkingGeofenceManager(context: Context) {
    private val appContext = context.applicationContext
    private val client = LocationServices.getGeofencingClient(appContext)
    private val preferences = appContext.getSharedPreferences("registered_geofences", Context.MODE_PRIVATE)

    fun register(zone: ParkingGeofence, onComplete: (Result<Unit>) -> Unit) {
        if (!hasLocationPermission()) {
            onComplete(Result.failure(SecurityException("Standortberechtigung fehlt")))
            return
        }
        // Zones already marked as registered skip the client call and report success. The mark is
        // written only after a successful add and holds the boot count then: the system drops
        // geofences at reboot, so a mark from an earlier boot adds the zone again.
        if (preferences.all[zone.id] == bootCount()) {
            onComplete(Result.success(Unit))
            return
        }

        val geofence = Geofence.Builder()
            .setRequestId(zone.id)
            .setCircularRegion(
                zone.latitude,
                zone.longitude,
                zone.radiusMeters.coerceAtLeast(50f)
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
            )
            .build()

        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(geofence)
            .build()

        // addGeofences throws SecurityException if permission is missing when it is called. The
        // exception is caught so the caller still gets a failure result.
        try {
            client.addGeofences(request, pendingIntent())
                .addOnSuccessListener {
                    preferences.edit().putInt(zone.id, bootCount()).apply()
                    onComplete(Result.success(Unit))
                }
                .addOnFailureListener { onComplete(Result.failure(it)) }
        } catch (error: SecurityException) {
            onComplete(Result.failure(error))
        }
    }

    fun unregister(zoneId: String, onComplete: (Result<Unit>) -> Unit) {
        // No permission check here. The mark is cleared only on success, so after a failed removal
        // the zone still counts as registered.
        client.removeGeofences(listOf(zoneId))
            .addOnSuccessListener {
                preferences.edit().remove(zoneId).apply()
                onComplete(Result.success(Unit))
            }
            .addOnFailureListener { onComplete(Result.failure(it)) }
    }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location is enough to pass.
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun bootCount(): Int =
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, 0)

    private fun pendingIntent(): PendingIntent {
        val intent = Intent(appContext, GeofenceBroadcastReceiver::class.java)
        // Every zone uses the same request code and intent, so all geofences share one
        // PendingIntent and are told apart by request id. It is mutable, since the geofence event
        // reaches it as extras that Play services fills in.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(appContext, REQUEST_CODE, intent, flags)
    }

    companion object { private const val REQUEST_CODE = 2001 }
}
