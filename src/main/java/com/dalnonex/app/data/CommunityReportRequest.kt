/*
 * Body for submitting a community report. Coordinates serialize as lat, lng and accuracy, and the
 * other fields are optional.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class CommunityReportRequest(
    @SerializedName("lat") val latitude: Double,
    @SerializedName("lng") val longitude: Double,
    @SerializedName("accuracy") val accuracyMeters: Float,
    val category: String?,
    val description: String?,
    @SerializedName("evidenceMediaId") val evidenceMediaId: String? = null,
)
