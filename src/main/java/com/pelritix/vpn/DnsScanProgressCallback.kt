/*
 * Passes each DnsProScanEngine.Progress update, plus the captured views, flags and refs, to
 * MainActivity.onDnsScanProgress.
 */
package com.pelritix.vpn

import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * running is a shared box read at call time, while apply is a plain Boolean fixed when the
 * callback is built.
 */
class DnsScanProgressCallback(
    @JvmField val activity: MainActivity,
    @JvmField val statusText: TextView,
    @JvmField val best: Ref.ObjectRef<*>,
    @JvmField val apply: Boolean,
    @JvmField val running: Ref.BooleanRef,
    @JvmField val detailText: TextView,
    @JvmField val progressBar: ProgressBar
) : Function1<DnsProScanEngine.Progress, Any?> {

    override fun invoke(progress: DnsProScanEngine.Progress): Any? {
        return MainActivity.onDnsScanProgress(activity, statusText, best, apply, running, detailText, progressBar, progress)
    }
}
