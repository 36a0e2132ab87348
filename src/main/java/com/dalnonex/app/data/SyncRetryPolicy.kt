/*
 * Treats HTTP 408, 425, 429 and every 500–599 code as retryable, others not.
 */
package com.dalnonex.app.data

internal fun shouldRetryHttp(code: Int): Boolean =
    code == 408 || code == 425 || code == 429 || code in 500..599

/**
 * Renamed on the JVM because both functions would otherwise compile to shouldRetryHttp(int).
 */
@JvmName("shouldRetryHttpCode")
internal fun Int.shouldRetryHttp(): Boolean = shouldRetryHttp(this)
