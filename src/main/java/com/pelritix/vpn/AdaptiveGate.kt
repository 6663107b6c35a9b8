package com.pelritix.vpn

/**
 * A semaphore whose number of permits adapts: it starts at [start], grows by one after as many
 * successes in a row as there are permits, up to [limit], and halves on a failure (never
 * below one).
 */
class AdaptiveGate(private val limit: Int, private val start: Int) {
    private val lock = Object()
    private var permits = start.coerceIn(1, limit.coerceAtLeast(1))
    private var inUse = 0
    private var okRun = 0

    /** Waits up to [ms] for a free permit. */
    @Throws(InterruptedException::class)
    fun tryAcquire(ms: Long): Boolean = synchronized(lock) {
        val deadline = System.currentTimeMillis() + ms
        while (inUse >= permits) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return false
            lock.wait(left)
        }
        inUse++
        true
    }

    fun release() = synchronized(lock) {
        if (inUse > 0) inUse--
        lock.notifyAll()
    }

    fun onSuccess() = synchronized(lock) {
        if (++okRun >= permits && permits < limit) {
            permits++
            okRun = 0
            lock.notifyAll()
        }
    }

    fun onFailure() = synchronized(lock) {
        okRun = 0
        permits = (permits / 2).coerceAtLeast(1)
    }

    /** Back to [start] permits; permits in use stay counted until released. */
    fun reset() = synchronized(lock) {
        okRun = 0
        permits = start.coerceIn(1, limit.coerceAtLeast(1))
        lock.notifyAll()
    }
}
