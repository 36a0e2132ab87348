package com.dalnonex.app.data

/**
 * Body of auth/login.
 */
data class LoginRequest(val email: String, val password: String)
