package com.dalnonex.app.location

/** A parking zone represented by a circular boundary. */
data class ParkingGeofence(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float
)
