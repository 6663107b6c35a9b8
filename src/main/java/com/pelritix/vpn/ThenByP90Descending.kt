package com.pelritix.vpn

/**
 * Ties on the effective score fall back to p90, with the higher value first.
 */
class ThenByP90Descending(private val first: Comparator<Pair<*, DnsProFanout.Mem>>) : Comparator<Pair<*, DnsProFanout.Mem>> {
    override fun compare(a: Pair<*, DnsProFanout.Mem>, b: Pair<*, DnsProFanout.Mem>): Int {
        val cmp = first.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(b.second.p90, a.second.p90)
    }
}
