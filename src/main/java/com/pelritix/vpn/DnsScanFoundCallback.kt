package com.pelritix.vpn

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The map, key set and Ref fields are held by reference, so every found result updates the same
 * shared collections and counters.
 */
class DnsScanFoundCallback(
    @JvmField val results: ConcurrentHashMap<*, *>,
    @JvmField val lastUpdate: Ref.LongRef,
    @JvmField val activity: MainActivity,
    @JvmField val firstList: LinearLayout,
    @JvmField val expanded: Ref.BooleanRef,
    @JvmField val secondList: LinearLayout,
    @JvmField val statusText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val state: Ref.ObjectRef<*>,
    @JvmField val thirdList: LinearLayout,
    @JvmField val seenKeys: ConcurrentHashMap.KeySetView<*, *>,
    @JvmField val hostActivity: MainActivity
) : Function1<DnsProScanEngine.Found, Any?> {

    override fun invoke(found: DnsProScanEngine.Found): Any? {
        return MainActivity.onDnsScanFound(results, lastUpdate, activity, firstList, expanded, secondList, statusText, detailText, state, thirdList, seenKeys, hostActivity, found)
    }
}
