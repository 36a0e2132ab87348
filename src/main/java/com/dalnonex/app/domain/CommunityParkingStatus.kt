/*
 * Three possible results of the vote decision: confirmed active, confirmed inactive, uncertain.
 */
package com.dalnonex.app.domain

enum class CommunityParkingStatus {
    ACTIVE_CONFIRMED,
    INACTIVE_CONFIRMED,
    UNCERTAIN,
}
