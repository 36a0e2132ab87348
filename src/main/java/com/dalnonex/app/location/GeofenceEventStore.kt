/*
 * Keeps only the latest geofence event as comma-joined zone ids, a colon and the transition code,
 * such as "a,b:2".
 */
package com.dalnonex.app.location

import android.content.Context

object GeofenceEventStore {
    private const val PREFS = "geofence_events"
    fun record(context: Context, zoneIds: List<String>, transition: Int) {
        val value = "${zoneIds.joinToString(",")}:$transition"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_event", value).apply()
    }
}
