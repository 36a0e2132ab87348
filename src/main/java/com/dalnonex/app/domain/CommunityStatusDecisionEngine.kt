/*
 * Turns community votes into a parking status by deduplicating voters and tallying answers. Fewer
 * than minimumIndependentVotes distinct voters, including an empty list, give UNCERTAIN. Otherwise
 * one side must reach requiredAgreement and strictly outnumber the other, so ties stay UNCERTAIN.
 */
package com.dalnonex.app.domain

class CommunityStatusDecisionEngine(
    private val minimumIndependentVotes: Int = 3,
    private val requiredAgreement: Int = 2,
) {
    fun decide(votes: List<CommunityVote>): CommunityStatusDecision {
        // Only the first vote of each voter counts.
        val independent = votes.distinctBy { it.voterHash }
        val yes = independent.count { it.answer == CommunityAnswer.YES }
        val no = independent.count { it.answer == CommunityAnswer.NO }
        val unknown = independent.count { it.answer == CommunityAnswer.UNKNOWN }

        val status =
            if (independent.size < minimumIndependentVotes) {
                CommunityParkingStatus.UNCERTAIN
            } else {
                when {
                    yes >= requiredAgreement && yes > no -> CommunityParkingStatus.ACTIVE_CONFIRMED
                    no >= requiredAgreement && no > yes -> CommunityParkingStatus.INACTIVE_CONFIRMED
                    else -> CommunityParkingStatus.UNCERTAIN
                }
            }

        return CommunityStatusDecision(
            status = status,
            independentYes = yes,
            independentNo = no,
            unknownCount = unknown,
        )
    }
}
