/*
 * Holds the status text returned by the backend health check.
 */
package com.dalnonex.app.data

data class ApiHealthDto(val status: String)
