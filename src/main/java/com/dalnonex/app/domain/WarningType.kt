package com.dalnonex.app.domain

/** Kinds of warnings raised for a parking session. */
enum class WarningType { ENTRY, FIFTEEN_MINUTES, EXPIRY }
