/*
 * Breaks ties of another Target ordering by lower rtt; an rtt of 0.0 counts as Double.MAX_VALUE,
 * so those sort last.
 */
package com.pelritix.vpn

class ThenLowerRttComparator(private val primary: Comparator<DnsProFanout.Target>) : Comparator<DnsProFanout.Target> { override fun compare(a: DnsProFanout.Target, b: DnsProFanout.Target): Int { val cmp = primary.compare(a, b); if (cmp != 0) return cmp; val ra = if (a.rtt == 0.0) Double.MAX_VALUE else a.rtt; val rb = if (b.rtt == 0.0) Double.MAX_VALUE else b.rtt; return compareValues(ra, rb) } }
