/*
 * Create-session body; Gson writes zoneId, startedAtUtc and expiresAtUtc under snake_case keys.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class ParkingSessionRequest(
    @SerializedName("zone_id") val zoneId: String?,
    @SerializedName("started_at") val startedAtUtc: String,
    @SerializedName("ends_at") val expiresAtUtc: String,
    val latitude: Double?,
    val longitude: Double?,
)
