/*
 * Response envelope that holds the list of zones under items.
 */
package com.dalnonex.app.data

data class ParkingZoneListDto(
    val items: List<ParkingZoneDto> = emptyList(),
)
