/*
 * Report of one alert by its id, with a reason and a report time kept as a string.
 */
package com.dalnonex.app.data

data class ReviewAlertReportRequest(
    val alertId: String,
    val reason: String,
    val reportedAt: String,
)
