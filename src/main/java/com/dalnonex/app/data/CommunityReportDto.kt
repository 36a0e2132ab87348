/*
 * Server-side community report read through Gson. Snake_case JSON keys such as zone_id and
 * observed_at map onto Kotlin properties. It carries confirmation counts, a status and confidence,
 * with timestamps kept as raw strings.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only zoneId and expiresAt are declared nullable, so a report may have no zone or no expiry.
 */
data class CommunityReportDto(
    val id: String,
    @SerializedName("zone_id") val zoneId: String?,
    val category: String,
    @SerializedName("lat") val latitude: Double,
    @SerializedName("lng") val longitude: Double,
    @SerializedName("accuracy") val accuracyMeters: Float,
    @SerializedName("observed_at") val observedAt: String,
    @SerializedName("confirmation_count") val confirmationCount: Int,
    @SerializedName("independent_confirmation_count") val independentConfirmationCount: Int,
    val status: String,
    val confidence: Double,
    @SerializedName("expires_at") val expiresAt: String?,
)
