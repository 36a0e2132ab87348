package com.dalnonex.app.data

import android.content.Context

/**
 * Keeps the session tokens in the app's private preferences.
 */
class SecureTokenStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("auth_tokens", Context.MODE_PRIVATE)

    fun saveTokens(tokens: AuthTokens) {
        preferences.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + tokens.expiresInSeconds * 1000)
            .apply()
    }

    /** The access token while it is within its lifetime, else null. */
    fun accessToken(): String? =
        read()?.takeIf { System.currentTimeMillis() < preferences.getLong(KEY_EXPIRES_AT, 0L) }

    fun refreshToken(): String? = preferences.getString(KEY_REFRESH, null)

    /** The stored access token whatever its expiry, or null. */
    fun read(): String? = preferences.getString(KEY_ACCESS, null)

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES_AT = "expires_at"
    }
}
