/*
 * Holds the access token, refresh token and lifetime that Gson reads from login and refresh
 * responses.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class AuthTokens(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("expiresIn") val expiresInSeconds: Long,
)
