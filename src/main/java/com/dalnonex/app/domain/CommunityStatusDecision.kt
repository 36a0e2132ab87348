/*
 * Pairs a decided status with the per-voter yes, no and unknown tallies.
 */
package com.dalnonex.app.domain

data class CommunityStatusDecision(
    val status: CommunityParkingStatus,
    val independentYes: Int,
    val independentNo: Int,
    val unknownCount: Int,
)
