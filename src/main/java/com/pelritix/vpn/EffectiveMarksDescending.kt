package com.pelritix.vpn

/** Orders entries by their effective memory score at [now], highest first. */
class EffectiveMarksDescending(private val now: Long) : Comparator<Pair<*, DnsProFanout.Mem>> {
    override fun compare(a: Pair<*, DnsProFanout.Mem>, b: Pair<*, DnsProFanout.Mem>): Int =
        compareValues(DnsProFanout.effectiveMarks(now, b.second), DnsProFanout.effectiveMarks(now, a.second))
}
