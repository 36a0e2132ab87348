/*
 * Request body carrying one refresh token under the JSON key refreshToken.
 */
package com.dalnonex.app.data

import com.google.gson.annotations.SerializedName

data class RefreshRequest(@SerializedName("refreshToken") val refreshToken: String)
