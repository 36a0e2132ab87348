/*
 * Logout body that sends the refresh token under the refreshToken key.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class LogoutRequest(@SerializedName("refreshToken") val refreshToken: String)
