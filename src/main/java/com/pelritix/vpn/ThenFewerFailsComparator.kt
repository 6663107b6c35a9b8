/*
 * Breaks ties of another Target ordering so that targets with fewer fails come first, e.g. 1
 * before 3.
 */
package com.pelritix.vpn

class ThenFewerFailsComparator(private val primary: Comparator<DnsProFanout.Target>) : Comparator<DnsProFanout.Target> { override fun compare(a: DnsProFanout.Target, b: DnsProFanout.Target): Int { val cmp = primary.compare(a, b); if (cmp != 0) return cmp; return compareValues(a.fails, b.fails) } }
