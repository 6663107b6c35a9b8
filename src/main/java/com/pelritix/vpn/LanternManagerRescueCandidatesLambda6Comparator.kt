package com.pelritix.vpn

class LanternManagerRescueCandidatesLambda6Comparator : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        compareValues(LanternManager.tagRank(first), LanternManager.tagRank(second))
}
