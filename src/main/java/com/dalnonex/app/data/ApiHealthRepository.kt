/*
 * Checks whether the backend is reachable and returns the outcome as a Result.
 */
package com.dalnonex.app.data

import java.io.IOException

class ApiHealthRepository(
    private val api: DalnoNexApi = ApiClient.service,
) {
    /**
     * Non-2xx codes and empty bodies become IOException failures, and runCatching also catches
     * exceptions from the call.
     */
    suspend fun check(): Result<ApiHealthDto> = runCatching {
        val response = api.health()
        if (!response.isSuccessful) throw IOException("API-Healthcheck fehlgeschlagen: HTTP ${response.code()}")
        response.body() ?: throw IOException("API-Healthcheck ohne Antwortinhalt")
    }
}
