package com.pelritix.vpn

/**
 * Timeout and threshold values for the tunnel, chosen by whether the
 * network is national.
 */
class NetTimeouts(val national: Boolean) {

    // --- stall / liveness ---
    val stallMs: Long = if (national) 40_000L else 15_000L
    /**
     * Liveness stays above the stall limit in both classes: 45 s vs 40 s, 30 s vs 15 s.
     */
    val livenessMs: Long = if (national) 45_000L else 30_000L

    // --- probes ---
    val sshProbeMs: Int = if (national) 60_000 else 20_000
    val socksProbeMs: Int = if (national) 15_000 else 8_000
    val loginReadMs: Int = if (national) 60_000 else 30_000

    // --- connect waits ---
    val sshWaitMs: Long = if (national) 150_000L else 45_000L
    /**
     * Each best-wait stays below its full wait, e.g. 110 s vs 150 s national, 35 s vs 45 s
     * otherwise.
     */
    val sshBestWaitMs: Long = if (national) 110_000L else 35_000L
    val plainWaitMs: Long = if (national) 100_000L else 60_000L
    val plainBestWaitMs: Long = if (national) 75_000L else 45_000L

    /** Lower bound for the per-attempt connect timeout in plain mode. */
    val plainPerTryMinMs: Long = if (national) 40_000L else 20_000L

    // --- DNS ---
    val tcpAttemptMs: Long = if (national) 60_000L else 28_000L
    val dnsTimeoutMs: Long = if (national) 20_000L else 12_000L

    // --- open-wait timeouts ---
    val dnsOpenMs: Int = if (national) 25_000 else 10_000
    /**
     * Each cap is at least its open value: 25 s to 45 s national, 10 s to 15 s otherwise.
     */
    val dnsOpenCapMs: Int = if (national) 45_000 else 15_000
    val gateWaitDnsMs: Long = if (national) 20_000L else 8_000L
    val appOpenMs: Int = if (national) 15_000 else 6_000
    val appOpenCapMs: Int = if (national) 30_000 else 12_000
    val gateWaitAppMs: Long = if (national) 6_000L else 2_000L

    /** App-mode data-plane confirmation window; the same for both network classes. */
    val dataPlaneDeadMs: Long = 60_000L

    // --- tier scheduler ---
    val warmUpMs: Long = if (national) 75_000L else 30_000L

    // --- worker backoff window ---
    val workerBackoffMinMs: Long = if (national) 1_000L else 300L
    val workerBackoffMaxMs: Long = if (national) 20_000L else 8_000L
}
