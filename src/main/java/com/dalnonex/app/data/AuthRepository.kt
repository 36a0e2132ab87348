/*
 * Logs in, renews the session and logs out. It keeps the secure token store and ApiClient's bearer
 * token in step, so later requests use the newest access token.
 */
package com.dalnonex.app.data

import android.content.Context

class AuthRepository(context: Context) {
    private val store = SecureTokenStore(context)

    suspend fun login(email: String, password: String): Result<AuthTokens> {
        return runCatching {
            // The email is trimmed, but the password is sent exactly as given.
            val response = ApiClient.service.login(LoginRequest(email.trim(), password))
            // Error codes or a missing body throw inside runCatching and give a failed Result. The
            // stored tokens stay unchanged.
            if (!response.isSuccessful || response.body() == null) {
                error("Login fehlgeschlagen (${response.code()})")
            }
            val tokens = response.body()!!
            store.saveTokens(tokens)
            ApiClient.setBearerToken(tokens.accessToken)
            tokens
        }
    }

    suspend fun refresh(): Result<AuthTokens> {
        return runCatching {
            val refreshToken = store.refreshToken() ?: error("Keine Refresh-Sitzung vorhanden")
            val response = ApiClient.service.refresh(RefreshRequest(refreshToken))
            if (!response.isSuccessful || response.body() == null) {
                error("Sitzung konnte nicht erneuert werden (${response.code()})")
            }
            val tokens = response.body()!!
            store.saveTokens(tokens)
            ApiClient.setBearerToken(tokens.accessToken)
            tokens
        }
    }

    suspend fun logout() {
        // The server logout is tried only when a refresh token exists, and its failure is ignored.
        // Local tokens are cleared either way.
        store.refreshToken()?.let { refreshToken ->
            runCatching { ApiClient.service.logout(LogoutRequest(refreshToken)) }
        }
        store.clear()
        ApiClient.setBearerToken(null)
    }
}
