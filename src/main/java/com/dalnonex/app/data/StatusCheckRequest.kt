/*
 * Bundles an answer string with coordinates, accuracy in meters and observedAt text.
 */
package com.dalnonex.app.data

data class StatusCheckRequest(
    val answer: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val observedAt: String,
)
