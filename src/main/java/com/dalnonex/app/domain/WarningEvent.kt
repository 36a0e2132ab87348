/*
 * One warning to deliver, tagged with its session and type.
 */
package com.dalnonex.app.domain

data class WarningEvent(
    val type: WarningType,
    val sessionId: String,
    val message: String
)
