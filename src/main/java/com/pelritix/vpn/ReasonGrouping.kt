/*
 * Groups scanner results by their reason() value, so Kotlin Grouping operations such as eachCount
 * can count results per reason.
 */
package com.pelritix.vpn

import kotlin.collections.Grouping

internal class ReasonGrouping(
private var source: Iterable<DnsProResolverScanner.Result>
) : Grouping<DnsProResolverScanner.Result, Any> {
    override fun sourceIterator(): Iterator<DnsProResolverScanner.Result> = source.iterator()
    override fun keyOf(element: DnsProResolverScanner.Result): Any = element.reason()
}
