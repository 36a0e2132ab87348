/*
 * Queued sync operation with a JSON payload, creation time and an attempt count that starts at
 * zero.
 */
package com.dalnonex.app.data

data class PendingSyncOperation(
    val id: String,
    val type: SyncOperationType,
    val payloadJson: String,
    val createdAtEpochMillis: Long,
    val attempts: Int = 0
)
