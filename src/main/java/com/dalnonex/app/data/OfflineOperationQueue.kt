/*
 * Keeps a persistent queue of pending sync operations in private shared preferences, with one
 * string entry per operation keyed by its id. Each change loads the whole list, edits it and
 * writes it all back under one shared lock, so edits made from different places are not lost. load
 * returns the entries oldest first and skips any that fail to decode.
 */
package com.dalnonex.app.data

import android.content.Context
import java.util.UUID

class OfflineOperationQueue(context: Context) {
    val context: Context = context.applicationContext
    private val preferences = context.applicationContext.getSharedPreferences("offline_sync_queue", Context.MODE_PRIVATE)

    fun enqueue(type: SyncOperationType, payloadJson: String): PendingSyncOperation {
        val operation = PendingSyncOperation(
            id = UUID.randomUUID().toString(),
            type = type,
            payloadJson = payloadJson,
            createdAtEpochMillis = System.currentTimeMillis()
        )
        // The id and timestamp are made outside the lock; only the load, change and save steps
        // need it.
        synchronized(lock) {
            val operations = load().toMutableList()
            operations.add(operation)
            save(operations)
        }
        return operation
    }

    fun load(): List<PendingSyncOperation> {
        // Non-string values and undecodable entries are skipped. Sorting by creation time gives an
        // oldest-first order, since the preferences map has none.
        return preferences.all
            .mapNotNull { (key, value) -> (value as? String)?.let { decode(key, it) } }
            .sortedBy { it.createdAtEpochMillis }
    }

    fun remove(operationId: String) = synchronized(lock) {
        save(load().filterNot { it.id == operationId })
    }

    fun markAttempt(operationId: String) = synchronized(lock) {
        save(load().map {
            if (it.id == operationId) it.copy(attempts = it.attempts + 1) else it
        })
    }

    private fun save(operations: List<PendingSyncOperation>) {
        // Clearing and rewriting in one edit removes dropped ids, including entries that failed to
        // decode. apply writes to disk in the background.
        preferences.edit().clear().apply {
            operations.forEach { putString(it.id, encode(it)) }
        }.apply()
    }

    private fun encode(operation: PendingSyncOperation): String {
        val payload = android.util.Base64.encodeToString(
            operation.payloadJson.toByteArray(Charsets.UTF_8),
            android.util.Base64.NO_WRAP
        )
        // The payload is Base64, so it never holds a '|'. For example, payload {} with 0 attempts
        // becomes TYPE|1000|0|e30=.
        return listOf(operation.type.name, operation.createdAtEpochMillis.toString(), operation.attempts.toString(), payload)
            .joinToString("|")
    }

    private fun decode(id: String, raw: String): PendingSyncOperation? {
        val parts = raw.split("|", limit = 4)
        if (parts.size != 4) return null
        // A bad type name, a bad number or bad Base64 text throws, and that becomes null.
        return runCatching {
            val payload = String(
                android.util.Base64.decode(parts[3], android.util.Base64.DEFAULT),
                Charsets.UTF_8
            )
            PendingSyncOperation(
                id = id,
                type = SyncOperationType.valueOf(parts[0]),
                payloadJson = payload,
                createdAtEpochMillis = parts[1].toLong(),
                attempts = parts[2].toInt()
            )
        }.getOrNull()
    }

    /** One lock for every instance: the app and the sync worker each load, change and save the same list. */
    private companion object { val lock = Any() }
}
