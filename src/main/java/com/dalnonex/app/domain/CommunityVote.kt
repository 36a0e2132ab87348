/*
 * Pairs a voterHash, which the engine uses to drop repeat voters, with an answer.
 */
package com.dalnonex.app.domain

data class CommunityVote(
    val voterHash: String,
    val answer: CommunityAnswer,
)
