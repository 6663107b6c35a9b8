/*
 * Forwards each CdnEdgeScanner.Progress update to MainActivity.onCdnScanProgress, along with the
 * status views, progress bar, best-result ref and scan options fixed at construction.
 */
package com.pelritix.vpn

import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CdnScanProgressCallback(
    @JvmField val activity: MainActivity,
    @JvmField val statusText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val best: Ref.ObjectRef<*>,
    @JvmField val realCheck: Boolean,
    @JvmField val options: CdnEdgeScanner.Options
) : Function1<CdnEdgeScanner.Progress, Any?> {

    /**
     * Unlike best, realCheck and options are fixed when the callback is built and do not change
     * between calls.
     */
    override fun invoke(progress: CdnEdgeScanner.Progress): Any? {
        return MainActivity.onCdnScanProgress(activity, statusText, detailText, progressBar, best, realCheck, options, progress)
    }
}
