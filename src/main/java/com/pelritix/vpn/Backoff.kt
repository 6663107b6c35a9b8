package com.pelritix.vpn

import kotlin.random.Random

/**
 * Reconnect backoff: no wait while there are no failures, then exponential from [minMs] up to
 * [maxMs] with up to 20% jitter. [reset] on success.
 */
class Backoff(
    private val minMs: Long = 100,
    private val maxMs: Long = 5_000,
) {
    /** Number of consecutive failures since the last [reset]. */
    @Volatile
    var failures = 0
        private set

    fun reset() { failures = 0 }

    /** Delay before the next attempt for the current failure count. */
    fun delay(): Long {
        val failures = this.failures
        if (failures <= 0) return 0L
        // The shift is capped at 20 so it cannot overflow. For example, 3 failures give 100 shl 2
        // = 400ms, plus 0 to 80ms jitter.
        val base = (minMs shl (failures - 1).coerceAtMost(20)).coerceAtMost(maxMs)
        return base + Random.nextLong(0, base / 5 + 1)
    }

    /** Counts a failure and returns the delay before the next attempt. */
    fun fail(): Long {
        failures++
        return delay()
    }
}
