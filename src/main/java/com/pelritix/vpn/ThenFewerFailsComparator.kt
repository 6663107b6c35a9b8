package com.pelritix.vpn

/**
 * Ties are broken by fewer failures first.
 */
class RankedThenBy(private val thisThenBy: Comparator<DnsProFanout.Target>) : Comparator<DnsProFanout.Target> { override fun compare(a: DnsProFanout.Target, b: DnsProFanout.Target): Int { var cmp = thisThenBy.compare(a, b); if (cmp != 0) return cmp; cmp = compareValues(a.fails, b.fails); return cmp } }
