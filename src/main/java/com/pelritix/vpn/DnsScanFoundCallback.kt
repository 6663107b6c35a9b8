/*
 * Hands each DnsProScanEngine.Found result to MainActivity.onDnsScanFound, along with the shared
 * result map, seen-key set, list layouts, status views and refs captured at construction.
 */
package com.pelritix.vpn

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

class DnsScanFoundCallback(
    @JvmField val results: ConcurrentHashMap<*, *>,
    @JvmField val lastUpdate: Ref.LongRef,
    @JvmField val activity: MainActivity,
    @JvmField val topList: LinearLayout,
    @JvmField val expanded: Ref.BooleanRef,
    @JvmField val moreList: LinearLayout,
    @JvmField val statusText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val best: Ref.ObjectRef<*>,
    @JvmField val unusableList: LinearLayout,
    @JvmField val seenKeys: ConcurrentHashMap.KeySetView<*, *>,
    @JvmField val hostActivity: MainActivity
) : Function1<DnsProScanEngine.Found, Any?> {

    override fun invoke(found: DnsProScanEngine.Found): Any? {
        // The argument order differs from CdnEdgeFoundCallback, since unusableList comes before
        // seenKeys here, so edits must keep to the parameter order of onDnsScanFound.
        return MainActivity.onDnsScanFound(results, lastUpdate, activity, topList, expanded, moreList, statusText, detailText, best, unusableList, seenKeys, hostActivity, found)
    }
}
