/*
 * Lifecycle states that a parking session can be in.
 */
package com.dalnonex.app.domain

enum class ParkingSessionStatus {
    ACTIVE,
    PAUSED,
    ENDED,
    EXPIRED
}
