package com.pelritix.vpn

import java.net.NetworkInterface

/**
 * Orders network interfaces by the rank of their name; an interface without a name is ranked
 * as the empty name.
 */
internal class InterfaceRankComparator(
    private val rank: (String) -> Int
) : Comparator<NetworkInterface> {
    /**
     * Lower rank sorts first; equal ranks compare as equal, so a stable sort keeps their order.
     */
    override fun compare(o1: NetworkInterface, o2: NetworkInterface) = compareValues(
        rank(o1.name ?: ""),
        rank(o2.name ?: "")
    )
}
