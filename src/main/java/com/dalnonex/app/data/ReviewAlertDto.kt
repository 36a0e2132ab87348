/*
 * Gson-mapped review alert in which every field except id and reviewRequired is nullable.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class ReviewAlertDto(
    val id: String,
    val source: String? = null,
    val severity: String? = null,
    @SerializedName("message") val excerpt: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"]) val fetchedAt: String? = null,
    val zoneId: String? = null,
    val category: String? = null,
    val confidence: Double? = null,
    val sourceUrl: String? = null,
    val reviewPublishedAt: String? = null,
    val expiresAt: String? = null,
    val status: String? = null,
    val reviewRequired: Boolean = false,
)
