package com.pelritix.vpn

/** What the automatic MTU scan ([MtuAutoScan], [MtuProbe]) measures for, and its bounds. */
object MtuConfig {
    /** A client behind the TUN: its name in the log and the bytes its own framing adds. */
    enum class Method(val title: String, val overhead: Int) {
        DNSPRO("Last Net", 40),
        NANAPRO("NanaPro", 40),
        WARP("WARP", 80),
        LANTERN("Lantern", 40),
    }

    /** Smallest datagram every IPv4 path must carry; the sweep starts here. */
    const val PATH_MIN = 576
    /** Largest TUN MTU the scan hands out. */
    const val INNER_MAX = 1500
}
