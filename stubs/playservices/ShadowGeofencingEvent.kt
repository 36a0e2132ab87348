// Stand-in for Google Play services' GeofencingEvent under Robolectric: reads back the transition
// and geofences that ShadowLocationServices put into the intent it sent.
package com.dalnonex.stubs.playservices

import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(GeofencingEvent::class)
class ShadowGeofencingEvent {
    private var transition = -1
    private var triggering = emptyList<Geofence>()

    @Implementation
    fun getGeofenceTransition(): Int = transition

    @Implementation
    fun getTriggeringGeofences(): List<Geofence> = triggering

    @Implementation
    fun hasError(): Boolean = false

    companion object {
        /** Null for an intent that carries no geofencing data, as the real one. */
        @JvmStatic
        @Implementation
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(ShadowLocationServices.EXTRA_TRANSITION)) return null
            val event = Shadow.newInstanceOf(GeofencingEvent::class.java)
            Shadow.extract<ShadowGeofencingEvent>(event).apply {
                transition = intent.getIntExtra(ShadowLocationServices.EXTRA_TRANSITION, -1)
                triggering = intent.getStringArrayExtra(ShadowLocationServices.EXTRA_IDS).orEmpty()
                    .mapNotNull { ShadowLocationServices.geofences()[it] }
            }
            return event
        }
    }
}
