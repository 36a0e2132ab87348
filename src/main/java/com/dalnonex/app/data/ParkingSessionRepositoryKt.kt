@file:JvmName("ParkingSessionRepositoryKt")

package com.dalnonex.app.data

import com.dalnonex.app.domain.ParkingSessionStatus

/**
 * Matching ignores case. "cancelled" maps to ENDED, and any unknown value falls back to ACTIVE.
 */
fun String.toParkingSessionStatus(): ParkingSessionStatus =
    when (lowercase()) {
        "paused" -> ParkingSessionStatus.PAUSED
        "ended", "cancelled" -> ParkingSessionStatus.ENDED
        "expired" -> ParkingSessionStatus.EXPIRED
        else -> ParkingSessionStatus.ACTIVE
    }
