/*
 * Targets with wins above zero sort ahead of those with none.
 */
package com.pelritix.vpn

class WinningTargetsFirstComparator : Comparator<DnsProFanout.Target> { override fun compare(a: DnsProFanout.Target, b: DnsProFanout.Target): Int = compareValues(b.wins > 0, a.wins > 0) }
