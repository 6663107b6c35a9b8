/*
 * Receives each CdnEdgeScanner.Edge the scanner reports and passes it to
 * MainActivity.onCdnEdgeFound, together with the result map, seen-key set, list layouts, status
 * views and shared refs captured at construction.
 */
package com.pelritix.vpn

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The Ref fields are mutable boxes, so changes made through them are seen by every holder of the
 * same box.
 */
class CdnEdgeFoundCallback(
    @JvmField val results: ConcurrentHashMap<*, *>,
    @JvmField val lastUpdate: Ref.LongRef,
    @JvmField val activity: MainActivity,
    @JvmField val topList: LinearLayout,
    @JvmField val expanded: Ref.BooleanRef,
    @JvmField val moreList: LinearLayout,
    @JvmField val statusText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val best: Ref.ObjectRef<*>,
    @JvmField val seenKeys: ConcurrentHashMap.KeySetView<*, *>,
    @JvmField val unusableList: LinearLayout,
    @JvmField val hostActivity: MainActivity
) : Function1<CdnEdgeScanner.Edge, Any?> {

    override fun invoke(edge: CdnEdgeScanner.Edge): Any? {
        return MainActivity.onCdnEdgeFound(results, lastUpdate, activity, topList, expanded, moreList, statusText, detailText, best, seenKeys, unusableList, hostActivity, edge)
    }
}
