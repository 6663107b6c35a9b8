package com.pelritix.vpn

import android.content.Context
import java.util.concurrent.locks.ReentrantLock

/**
 * Lends a NanaPro SOCKS listener to a WARP identity fetch ([WarpIdentityFetcher.fetchViaShard]),
 * so the registration goes out through a NanaPro node.
 */
object IdentityProvisioner {
    private val lock = ReentrantLock()

    /** True while the running listener is one this object started. */
    @Volatile private var ownListener = false

    /**
     * "host:port" of a running NanaPro SOCKS listener, starting [NanaProManager] when none
     * runs. Null while another caller is bringing one up, or when none could be started.
     */
    fun ensureShardListener(ctx: Context): String? {
        if (!lock.tryLock()) return null
        try {
            if (!NanaProManager.isRunning()) {
                if (!NanaProManager.start(ctx.applicationContext)) {
                    ConnectionLog.record("IdentityProvisioner: NanaPro did not start: ${NanaProManager.lastError}")
                    return null
                }
                ownListener = true
            }
            return "127.0.0.1:${NanaProManager.liveSocksPort}"
        } finally {
            lock.unlock()
        }
    }

    /** Stops the listener: the one this object started, or any running one when [force]. */
    fun releaseShardListener(force: Boolean) {
        if (!force && !ownListener) return
        ownListener = false
        NanaProManager.stop()
    }
}
