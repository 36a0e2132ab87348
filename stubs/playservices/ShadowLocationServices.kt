// Stand-in for Google Play services' location APIs under Robolectric, which has no Play services:
// the device position is Android's LocationManager as Robolectric emulates it (set it with
// ShadowLocationManager.simulateLocation), and kept geofences fire their PendingIntent when that
// position moves into or out of them. ShadowGeofencingEvent reads such an intent back.
package com.dalnonex.stubs.playservices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    private class Kept(val geofence: Geofence, val intent: PendingIntent, var inside: Boolean?)

    companion object {
        const val EXTRA_TRANSITION = "stand-in.geofence.transition"
        const val EXTRA_IDS = "stand-in.geofence.ids"

        private val kept = linkedMapOf<String, Kept>()
        private var listening: LocationManager? = null

        /** Robolectric calls no resetter of a shadow listed in robolectric.properties: the tests call this. */
        @JvmStatic
        fun reset() {
            kept.clear()
            listening = null
        }

        /** The geofences kept now, by request id. */
        @JvmStatic
        fun geofences(): Map<String, Geofence> = kept.mapValues { it.value.geofence }

        private fun locationManager(context: Context) =
            context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        private fun devicePosition(context: Context): Location? =
            locationManager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER)

        /**
         * Unlike the real client, getLastLocation here only returns the GPS provider's last known
         * location rather than a fused position, and every other method of the client throws
         * UnsupportedOperationException.
         */
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            proxy(FusedLocationProviderClient::class.java) { name, _ ->
                when (name) {
                    "getLastLocation" -> Tasks.forResult(devicePosition(context))
                    else -> throw UnsupportedOperationException(name)
                }
            }

        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient =
            proxy(GeofencingClient::class.java) { name, args ->
                when {
                    // Unlike Play services, this checks no location permission and ignores each
                    // geofence's transition types, expiration and loitering delay, so it never
                    // sends DWELL and never fires the EXIT or DWELL initial triggers; as in Play
                    // services, a geofence added under an existing request id replaces the old
                    // one.
                    name == "addGeofences" -> {
                        val request = args[0] as GeofencingRequest
                        listen(context.applicationContext)
                        request.geofences.forEach { kept[it.requestId] = Kept(it, args[1] as PendingIntent, null) }
                        update(context.applicationContext, devicePosition(context), request.initialTrigger)
                        Tasks.forResult<Void>(null)
                    }
                    // Only removal by a list of request ids is handled; removeGeofences with a
                    // PendingIntent throws here, though the real client accepts it.
                    name == "removeGeofences" && args[0] is List<*> -> {
                        kept.keys.removeAll((args[0] as List<*>).toSet())
                        Tasks.forResult<Void>(null)
                    }
                    else -> throw UnsupportedOperationException(name)
                }
            }

        private fun listen(context: Context) {
            val manager = locationManager(context)
            if (listening === manager) return
            listening = manager
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, LocationListener { update(context, it, 0) }, Looper.getMainLooper())
        }

        /** Sends ENTER or EXIT for each kept geofence whose side of the boundary changed. */
        private fun update(context: Context, position: Location?, initialTrigger: Int) {
            position ?: return
            val changed = kept.values.mapNotNull { fence ->
                val distance = FloatArray(1)
                Location.distanceBetween(position.latitude, position.longitude, fence.geofence.latitude, fence.geofence.longitude, distance)
                val inside = distance[0] <= fence.geofence.radius
                val before = fence.inside
                fence.inside = inside
                when {
                    before == null && inside && initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0 -> fence to Geofence.GEOFENCE_TRANSITION_ENTER
                    before == null || before == inside -> null
                    else -> fence to if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
                }
            }
            changed.groupBy({ it.first.intent to it.second }, { it.first.geofence.requestId }).forEach { (target, ids) ->
                val (intent, transition) = target
                val data = Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_IDS, ids.toTypedArray())
                // As on a device, an immutable PendingIntent takes no extras from the sender.
                intent.send(context, 0, if (intent.isImmutable) null else data)
            }
        }

        private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args?.get(0)
                    "toString" -> "stand-in ${type.simpleName}"
                    else -> answer(method.name, args ?: emptyArray())
                }
            })
    }
}
