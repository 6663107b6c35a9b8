/*
 * Starts a scan on invocation by passing thirty captured values to MainActivity.startScan:
 * counters, the result map and seen-key set, the result lists, the status, progress and timing
 * views, the list and count inputs, a bucket array, and boxes for kind, options, transport, IP
 * list, operator and start time.
 */
package com.pelritix.vpn

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The Ref boxes and buckets are shared by reference, so changes made through them before or during
 * a run reach every holder, while apply is a plain Boolean fixed at construction.
 */
class ScanStartAction(
    @JvmField val foundCount: Ref.IntRef,
    @JvmField val kind: Ref.ObjectRef<*>,
    @JvmField val activity: MainActivity,
    @JvmField val apply: Boolean,
    @JvmField val results: ConcurrentHashMap<*, *>,
    @JvmField val seenKeys: ConcurrentHashMap.KeySetView<*, *>,
    @JvmField val options: Ref.ObjectRef<*>,
    @JvmField val running: Ref.BooleanRef,
    @JvmField val topList: LinearLayout,
    @JvmField val moreList: LinearLayout,
    @JvmField val best: Ref.ObjectRef<*>,
    @JvmField val unusableList: LinearLayout,
    @JvmField val transport: Ref.ObjectRef<*>,
    @JvmField val statusText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val listInput: EditText,
    @JvmField val countInput: EditText,
    @JvmField val usableCount: Ref.IntRef,
    @JvmField val unusableCount: Ref.IntRef,
    @JvmField val verifiedCount: Ref.IntRef,
    @JvmField val ipList: Ref.ObjectRef<*>,
    @JvmField val sampleCount: Ref.IntRef,
    @JvmField val operator: Ref.ObjectRef<*>,
    @JvmField val startTime: Ref.LongRef,
    @JvmField val transportText: TextView,
    @JvmField val elapsedText: TextView,
    @JvmField val buckets: IntArray,
    @JvmField val savedCount: Ref.IntRef,
    @JvmField val summaryText: TextView
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The argument order must match the parameter list of startScan, and because several
        // arguments share a type, a swap may still compile.
        return MainActivity.startScan(foundCount, kind, activity, apply, results, seenKeys, options, running, topList, moreList, best, unusableList, transport, statusText, detailText, progressBar, listInput, countInput, usableCount, unusableCount, verifiedCount, ipList, sampleCount, operator, startTime, transportText, elapsedText, buckets, savedCount, summaryText)
    }
}
