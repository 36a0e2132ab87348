package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * API-Antwort:
 * GET parking-zones?lat=&lng=&radius=
 * GET parking-zones/{id}
 */
data class ParkingZoneDto(
    val id: String,
    val name: String,

    @SerializedName("lat")
    val latitude: Double,

    @SerializedName("lng")
    val longitude: Double,

    @SerializedName(value = "radiusM", alternate = ["radius_m"])
    val radiusMeters: Int,

    val allowedDurationMinutes: Int? = null,

    val verificationStatus: String? = null,

    val metadata: Map<String, Any> = emptyMap(),
)
