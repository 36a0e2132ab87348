/*
 * Wraps a list of review alerts under items, which defaults to empty.
 */
package com.dalnonex.app.data

data class ReviewAlertListDto(
    val items: List<ReviewAlertDto> = emptyList(),
)
