/*
 * Maps a parking session's snake_case JSON keys to properties through SerializedName. Its
 * timestamps stay plain strings, and several fields are nullable.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class ParkingSessionDto(
    val id: String,
    @SerializedName("zone_id") val zoneId: String?,
    val status: String,
    @SerializedName("started_at") val startedAtUtc: String,
    @SerializedName("ends_at") val expiresAtUtc: String?,
    @SerializedName("paused_remaining_seconds") val pausedRemainingSeconds: Long? = null,
    @SerializedName("client_ref") val clientRef: String? = null
)
