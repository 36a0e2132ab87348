/*
 * Update body; Gson renames the two timestamps, and a default Gson omits null fields.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class ParkingSessionUpdateRequest(
    val status: String,
    @SerializedName("ended_at") val endedAtUtc: String? = null,
    @SerializedName("ends_at") val expiresAtUtc: String? = null,
)
