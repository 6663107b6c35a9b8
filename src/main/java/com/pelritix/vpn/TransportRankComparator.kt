/*
 * Orders transport tags by LanternManager.tagRank, the lower rank first.
 */
package com.pelritix.vpn

class TransportRankComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int =
        compareValues(LanternManager.tagRank(first), LanternManager.tagRank(second))
}
