/*
 * Persists one parking session as flat entries in a private SharedPreferences file, so only one
 * session is kept and each save overwrites the previous one. Instants are stored as ISO-8601 text
 * and the status by its enum name. Load reverses this mapping, and clear removes everything.
 */
package com.dalnonex.app.domain

import android.content.Context
import java.time.Instant

class ParkingSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "active_parking_session",
        Context.MODE_PRIVATE
    )

    /**
     * A null paused remainder is written as -1 because preferences cannot hold a null long; apply
     * writes asynchronously.
     */
    fun save(session: ParkingSession) {
        preferences.edit()
            .putString(KEY_ID, session.id)
            .putString(KEY_ZONE_ID, session.zoneId)
            .putString(KEY_STARTED_AT, session.startedAt.toString())
            .putString(KEY_EXPIRES_AT, session.expiresAt.toString())
            .putString(KEY_STATUS, session.status.name)
            .putLong(
                KEY_PAUSED_REMAINING,
                session.pausedRemainingSeconds ?: -1L
            )
            .putBoolean(KEY_ENTRY_WARNING, session.entryWarningSent)
            .putBoolean(KEY_PRE_EXPIRY_WARNING, session.preExpiryWarningSent)
            .putBoolean(KEY_EXPIRY_WARNING, session.expiryWarningSent)
            .apply()
    }

    /**
     * A missing required key makes load return null early, and an unparsable instant or unknown
     * status name is caught by runCatching, so load also gives null instead of throwing.
     */
    fun load(): ParkingSession? = runCatching {
        val id = preferences.getString(KEY_ID, null) ?: return null
        val zoneId = preferences.getString(KEY_ZONE_ID, null) ?: return null
        val startedAt = Instant.parse(preferences.getString(KEY_STARTED_AT, null) ?: return null)
        val expiresAt = Instant.parse(preferences.getString(KEY_EXPIRES_AT, null) ?: return null)
        val status = ParkingSessionStatus.valueOf(
            preferences.getString(KEY_STATUS, null) ?: return null
        )
        // Negative values, which include the -1 marker and an absent key, map back to null.
        val pausedRemaining = preferences.getLong(KEY_PAUSED_REMAINING, -1L)
            .takeIf { it >= 0 }

        ParkingSession(
            id = id,
            zoneId = zoneId,
            startedAt = startedAt,
            expiresAt = expiresAt,
            status = status,
            pausedRemainingSeconds = pausedRemaining,
            entryWarningSent = preferences.getBoolean(KEY_ENTRY_WARNING, false),
            preExpiryWarningSent = preferences.getBoolean(KEY_PRE_EXPIRY_WARNING, false),
            expiryWarningSent = preferences.getBoolean(KEY_EXPIRY_WARNING, false)
        )
    }.getOrNull()

    /**
     * Removes every entry in this preferences file, not only the session keys.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_ID = "id"
        const val KEY_ZONE_ID = "zone_id"
        const val KEY_STARTED_AT = "started_at"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_STATUS = "status"
        const val KEY_PAUSED_REMAINING = "paused_remaining_seconds"
        const val KEY_ENTRY_WARNING = "entry_warning_sent"
        const val KEY_PRE_EXPIRY_WARNING = "pre_expiry_warning_sent"
        const val KEY_EXPIRY_WARNING = "expiry_warning_sent"
    }
}
